package tv.athena.feedback.hide

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.athena.core.axis.Axis
import tv.athena.feedback.api.IFeedbackService

@RunWith(RobolectricTestRunner::class)
class FeedbackServiceTest {

    @Test
    fun axisGivesTheFeedbackService() {
        val service = Axis.getService(IFeedbackService::class.java)
        assertTrue(service is FeedbackService)
        assertSame(service, Axis.getService(IFeedbackService::class.java))
    }
}
