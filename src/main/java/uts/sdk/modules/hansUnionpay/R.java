package uts.sdk.modules.hansUnionpay;

/**
 * 定义资源类，用于获取xml资源id
 */
public final class R {
    private R() {
    }
}
