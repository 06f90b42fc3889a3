package sg.weltevio.next.ui.screens

/** 忽略传入字符串的空回调。*/
internal val unusedStringHandler: (String) -> Unit = { _ -> }
