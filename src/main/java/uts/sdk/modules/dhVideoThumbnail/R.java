package uts.sdk.modules.dhVideoThumbnail;

public final class R {
    private R() { }
}
