/*
 * Crashes the process from native code on request. SetCrashNum stores a number. CheckAndMakeCrash,
 * when a number is set, starts a new thread that chooses one of fifty native entry points by the
 * number modulo 50 and passes it the full number. The value -1 means no crash is requested. The
 * native methods need their JNI library loaded before the thread runs; otherwise the call throws
 * UnsatisfiedLinkError on that background thread. Bugly's CrashReport.testNativeCrash is the
 * fallback, used when the remainder is negative.
 */
package com.vellavia.engine;

import com.tencent.bugly.crashreport.CrashReport;

public class CrashUtils {
	
	/**
	 * -1 is the sentinel for no request. It is both the starting value and the value that both
	 * checks in CheckAndMakeCrash compare against.
	 */
	private static int m_crash_num = -1;
    
    /**
     * Native crash triggers implemented in the JNI library.
     */
    public static native void callNativeCrash0(int crash_num);
    public static native void callNativeCrash1(int crash_num);
    public static native void callNativeCrash2(int crash_num);
    public static native void callNativeCrash3(int crash_num);
    public static native void callNativeCrash4(int crash_num);
    public static native void callNativeCrash5(int crash_num);
    public static native void callNativeCrash6(int crash_num);
    public static native void callNativeCrash7(int crash_num);
    public static native void callNativeCrash8(int crash_num);
    public static native void callNativeCrash9(int crash_num);
    public static native void callNativeCrash10(int crash_num);
    public static native void callNativeCrash11(int crash_num);
    public static native void callNativeCrash12(int crash_num);
    public static native void callNativeCrash13(int crash_num);
    public static native void callNativeCrash14(int crash_num);
    public static native void callNativeCrash15(int crash_num);
    public static native void callNativeCrash16(int crash_num);
    public static native void callNativeCrash17(int crash_num);
    public static native void callNativeCrash18(int crash_num);
    public static native void callNativeCrash19(int crash_num);
    public static native void callNativeCrash20(int crash_num);
    public static native void callNativeCrash21(int crash_num);
    public static native void callNativeCrash22(int crash_num);
    public static native void callNativeCrash23(int crash_num);
    public static native void callNativeCrash24(int crash_num);
    public static native void callNativeCrash25(int crash_num);
    public static native void callNativeCrash26(int crash_num);
    public static native void callNativeCrash27(int crash_num);
    public static native void callNativeCrash28(int crash_num);
    public static native void callNativeCrash29(int crash_num);
    public static native void callNativeCrash30(int crash_num);
    public static native void callNativeCrash31(int crash_num);
    public static native void callNativeCrash32(int crash_num);
    public static native void callNativeCrash33(int crash_num);
    public static native void callNativeCrash34(int crash_num);
    public static native void callNativeCrash35(int crash_num);
    public static native void callNativeCrash36(int crash_num);
    public static native void callNativeCrash37(int crash_num);
    public static native void callNativeCrash38(int crash_num);
    public static native void callNativeCrash39(int crash_num);
    public static native void callNativeCrash40(int crash_num);
    public static native void callNativeCrash41(int crash_num);
    public static native void callNativeCrash42(int crash_num);
    public static native void callNativeCrash43(int crash_num);
    public static native void callNativeCrash44(int crash_num);
    public static native void callNativeCrash45(int crash_num);
    public static native void callNativeCrash46(int crash_num);
    public static native void callNativeCrash47(int crash_num);
    public static native void callNativeCrash48(int crash_num);
    public static native void callNativeCrash49(int crash_num);
    
    public static native void callNativeCrash(int crash_num);

	/**
	 * Any int is accepted without a range check. The value takes effect only at the next
	 * CheckAndMakeCrash call, and passing -1 cancels a pending request.
	 */
	public static void SetCrashNum(int num) {
		m_crash_num = num;
	}
	
	public static void CheckAndMakeCrash()
	{
		// Returning here on the caller's thread avoids starting a thread when no crash is
		// requested.
		if(m_crash_num == -1)
		{
			return;
		}
		
		// Each call starts its own thread, so the method returns at once and the crash happens off
		// the caller's thread. Repeated calls start one thread each.
		new Thread()
		{
			public void run()
			{
				// The field is read again because the thread runs later than the check above. A
				// SetCrashNum(-1) made after start skips the crash if this thread sees it. The
				// field is not volatile, so only writes made before start() are guaranteed to be
				// visible.
				if(m_crash_num != -1)
				{
					// Java's % keeps the sign of the dividend. For example, 137 % 50 = 37 selects
					// callNativeCrash37(137), and 50 gives 0. A value of -3 gives -3, which
					// matches none of the branches below.
					int crash_index = m_crash_num % 50;
					if(crash_index == 0)
					{
						callNativeCrash0(m_crash_num);
					}
					else if(crash_index == 1)
					{
						callNativeCrash1(m_crash_num);
					}
					else if(crash_index == 2)
					{
						callNativeCrash2(m_crash_num);
					}
					else if(crash_index == 3)
					{
						callNativeCrash3(m_crash_num);
					}
					else if(crash_index == 4)
					{
						callNativeCrash4(m_crash_num);
					}
					else if(crash_index == 5)
					{
						callNativeCrash5(m_crash_num);
					}
					else if(crash_index == 6)
					{
						callNativeCrash6(m_crash_num);
					}
					else if(crash_index == 7)
					{
						callNativeCrash7(m_crash_num);
					}
					else if(crash_index == 8)
					{
						callNativeCrash8(m_crash_num);
					}
					else if(crash_index == 9)
					{
						callNativeCrash9(m_crash_num);
					}
					else if(crash_index == 10)
					{
						callNativeCrash10(m_crash_num);
					}
					else if(crash_index == 11)
					{
						callNativeCrash11(m_crash_num);
					}
					else if(crash_index == 12)
					{
						callNativeCrash12(m_crash_num);
					}
					else if(crash_index == 13)
					{
						callNativeCrash13(m_crash_num);
					}
					else if(crash_index == 14)
					{
						callNativeCrash14(m_crash_num);
					}
					else if(crash_index == 15)
					{
						callNativeCrash15(m_crash_num);
					}
					else if(crash_index == 16)
					{
						callNativeCrash16(m_crash_num);
					}
					else if(crash_index == 17)
					{
						callNativeCrash17(m_crash_num);
					}
					else if(crash_index == 18)
					{
						callNativeCrash18(m_crash_num);
					}
					else if(crash_index == 19)
					{
						callNativeCrash19(m_crash_num);
					}
					else if(crash_index == 20)
					{
						callNativeCrash20(m_crash_num);
					}
					else if(crash_index == 21)
					{
						callNativeCrash21(m_crash_num);
					}
					else if(crash_index == 22)
					{
						callNativeCrash22(m_crash_num);
					}
					else if(crash_index == 23)
					{
						callNativeCrash23(m_crash_num);
					}
					else if(crash_index == 24)
					{
						callNativeCrash24(m_crash_num);
					}
					else if(crash_index == 25)
					{
						callNativeCrash25(m_crash_num);
					}
					else if(crash_index == 26)
					{
						callNativeCrash26(m_crash_num);
					}
					else if(crash_index == 27)
					{
						callNativeCrash27(m_crash_num);
					}
					else if(crash_index == 28)
					{
						callNativeCrash28(m_crash_num);
					}
					else if(crash_index == 29)
					{
						callNativeCrash29(m_crash_num);
					}
					else if(crash_index == 30)
					{
						callNativeCrash30(m_crash_num);
					}
					else if(crash_index == 31)
					{
						callNativeCrash31(m_crash_num);
					}
					else if(crash_index == 32)
					{
						callNativeCrash32(m_crash_num);
					}
					else if(crash_index == 33)
					{
						callNativeCrash33(m_crash_num);
					}
					else if(crash_index == 34)
					{
						callNativeCrash34(m_crash_num);
					}
					else if(crash_index == 35)
					{
						callNativeCrash35(m_crash_num);
					}
					else if(crash_index == 36)
					{
						callNativeCrash36(m_crash_num);
					}
					else if(crash_index == 37)
					{
						callNativeCrash37(m_crash_num);
					}
					else if(crash_index == 38)
					{
						callNativeCrash38(m_crash_num);
					}
					else if(crash_index == 39)
					{
						callNativeCrash39(m_crash_num);
					}
					else if(crash_index == 40)
					{
						callNativeCrash40(m_crash_num);
					}
					else if(crash_index == 41)
					{
						callNativeCrash41(m_crash_num);
					}
					else if(crash_index == 42)
					{
						callNativeCrash42(m_crash_num);
					}
					else if(crash_index == 43)
					{
						callNativeCrash43(m_crash_num);
					}
					else if(crash_index == 44)
					{
						callNativeCrash44(m_crash_num);
					}
					else if(crash_index == 45)
					{
						callNativeCrash45(m_crash_num);
					}
					else if(crash_index == 46)
					{
						callNativeCrash46(m_crash_num);
					}
					else if(crash_index == 47)
					{
						callNativeCrash47(m_crash_num);
					}
					else if(crash_index == 48)
					{
						callNativeCrash48(m_crash_num);
					}
					else if(crash_index == 49)
					{
						callNativeCrash49(m_crash_num);
					}
					else {
						// Reached only when the remainder is negative, for example -7 % 50 = -7. A
						// negative multiple of 50 such as -100 gives 0 and goes to
						// callNativeCrash0 instead.
						CrashReport.testNativeCrash();
					}
				}
	
				// This anonymous Thread has no Runnable target, so super.run() does nothing. It is
				// reached only if the chosen call returns normally.
				super.run();
			}
		}.start();
	}
}
