/*
 * Checks the application's hot-article flag under Robolectric. An article counts as unopened until
 * it is marked opened, and assigning a different article makes it count as unopened again.
 */
package com.norroro.android

import com.norroro.android.model.Article
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyApplicationTest {

    private val app = RuntimeEnvironment.getApplication() as MyApplication

    private fun article(uid: String) = Article(uid, "", "title", "", "<p>news</p>", "", "", "", true)

    @Test
    fun aHotArticleIsOfferedUntilItIsMarkedOpenedAndAgainWhenANewOneComes() {
        assertFalse(app.hasHotArticleToOpen())
        app.hotArticle = article("one")
        assertTrue(app.hasHotArticleToOpen())
        app.markHotArticleOpened()
        assertFalse(app.hasHotArticleToOpen())
        app.hotArticle = article("two")
        assertTrue(app.hasHotArticleToOpen())
        // Assigning the second article clears the stored opened flag but keeps the id of the
        // article that was last opened.
        assertFalse(app.myData.hasHotArticleOpened)
        assertEquals("one", app.myData.hotArticleID)
    }
}
