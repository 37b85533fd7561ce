/*
 * Binds IFeedbackService to FeedbackService for the axis provider lookup.
 */
package tv.athena.feedback.api;

import tv.athena.core.axis.AxisProvider;

public final class IFeedbackService$$AxisBinder implements AxisProvider<IFeedbackService> {
    @Override
    public IFeedbackService buildAxisPoint(Class<IFeedbackService> targetPoint) {
        // Each call builds a new instance and ignores targetPoint.
        return new tv.athena.feedback.hide.FeedbackService();
    }
}
