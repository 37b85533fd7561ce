// Stand-in: binds the stand-in uploader for Axis.
package tv.athena.filetransfer.api;

import tv.athena.core.axis.AxisProvider;

public final class IFileTransferService$$AxisBinder implements AxisProvider<IFileTransferService> {
    @Override
    public IFileTransferService buildAxisPoint(Class<IFileTransferService> targetPoint) {
        return new FileTransferService();
    }
}
