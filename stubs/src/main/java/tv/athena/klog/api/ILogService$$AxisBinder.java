// Stand-in: binds the stand-in log service for Axis.
package tv.athena.klog.api;

import tv.athena.core.axis.AxisProvider;

public final class ILogService$$AxisBinder implements AxisProvider<ILogService> {
    @Override
    public ILogService buildAxisPoint(Class<ILogService> targetPoint) {
        return new LogService();
    }
}
