package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.NextStepViewModel

/** 昵称编辑；保存走下面的"保存"按钮。 */
internal fun changeNicknameFunction(model: NextStepViewModel): (String) -> Unit = model::changeNickname
