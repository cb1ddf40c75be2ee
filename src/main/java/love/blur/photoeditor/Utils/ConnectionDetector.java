package love.blur.photoeditor.Utils;

// DownloadService only declares a field of this type; nothing calls it yet.
public class ConnectionDetector {
}
