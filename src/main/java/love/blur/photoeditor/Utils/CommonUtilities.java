package love.blur.photoeditor.Utils;

public class CommonUtilities {
    // DownloadService appends "amid=" straight after this, so it ends in "?".
    public static String SettingUrl = "http://localhost:8080/settings?";
}
