package uts.sdk.modules.uniAliyunVodUpload;

public final class R {
    private R() {
    }
    
}
