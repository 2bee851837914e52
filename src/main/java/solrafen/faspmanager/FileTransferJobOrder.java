package solrafen.faspmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code FileTransferJobOrder} facilitates construction of a file transfer by passing a
 * source {@link Location}, a destination {@code Location}, and the transfer
 * engine {@link XferParams}.
 */
public class FileTransferJobOrder extends JobOrder {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileTransferJobOrder.class);
  private static final long serialVersionUID = -3292566716821264032L;

  /**
   * Construct an upload job order
   * 
   * @param source
   *        the source
   * @param dest
   *        the destination
   * @param xferParams
   *        the engine parameters
   */
  public FileTransferJobOrder(LocalFileTransferLocation source, RemoteFileTransferLocation dest, XferParams xferParams) {
    super(source, dest, xferParams);
  }

  /**
   * Construct a download job order
   * 
   * @param source
   *        the source
   * @param dest
   *        the destination
   * @param xferParams
   *        the engine parameters
   */
  public FileTransferJobOrder(RemoteFileTransferLocation source, LocalFileTransferLocation dest, XferParams xferParams) {
    super(source, dest, xferParams);
  }

  @Override
  public FileTransferLocation getClient() {
    // The setters below only log a type mismatch and still store the value, so these casting
    // getters throw ClassCastException for a mismatched location or parameter set.
    return (FileTransferLocation)super.getClient();
  }

  @Override
  public FileTransferLocation getDestination() {
    return (FileTransferLocation) super.getDestination(); 
  }

  @Override
  public RemoteFileTransferLocation getServer() {
    return (RemoteFileTransferLocation)super.getServer();
  }

  @Override
  public FileTransferLocation getSource() {
    return (FileTransferLocation) super.getSource(); 
  }

  @Override
  public XferParams getXferParams() {
    return (XferParams) super.getXferParams();
  }

  @Override
  public void setDestination(Location location) {
    // Accepts any Location; a non-FileTransferLocation is logged, not rejected.
    if (!(location instanceof FileTransferLocation))
      LOGGER.error("destination argument must be an instance of FileTransferLocation");
    super.setDestination(location);
  }

  @Override
  public void setSource(Location location) {
    if (!(location instanceof FileTransferLocation))
      LOGGER.error("source argument must be an instance of FileTransferLocation");
    super.setSource(location);
  }

  @Override
  public void setXferParams(SharedXferParams xferParams) {
    if (!(xferParams instanceof XferParams))
      LOGGER.error("xferParams argument must be an instance of XferParams");
    super.setXferParams(xferParams);
  }

  /**
   * Parent checks run first. Any non-null validationError fails validation, not only one set here.
   */
  @Override
  public boolean validate() {
    if (!super.validate()) {
      return false;
    }

    XferParams xferParams = getXferParams();
    // ENCRYPT is allowed only on uploads and DECRYPT only on downloads; OFF passes in both
    // directions.
    if (xferParams.contentProtection == ContentProtection.ENCRYPT && !isUpload()) {
      validationError = "Content protection (encryption at rest) is only supported for uploads.";
    } else if (xferParams.contentProtection == ContentProtection.DECRYPT && isUpload()) {
      validationError = "Decryption of protected content is only supported for downloads.";
    }

    if (validationError != null) {
      return false;
    }

    return true;
  }
}
