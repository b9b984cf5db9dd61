package jp.co.pelvimex.amazon;

// GLThreadからコールバックする JAVA側
public interface FWPurchaseAmazonInterface {
	// コンテキストスレッド(GLThread)から 実行
	public void runGLThreadFromPurchaseAmazon(Runnable runnable);
}
