/*
 * Persists a diary through the repository's local DAO.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.Diary

internal suspend fun saveDiary(repository: DiaryRepository, diary: Diary) {
    repository.diaryDao.insertDiary(diary)
}
