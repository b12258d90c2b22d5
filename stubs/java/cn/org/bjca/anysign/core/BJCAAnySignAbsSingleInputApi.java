// Stand-in for the BJCA AnySign e-signature SDK (BJCAAnySignAbsSingleInputApi): a custom signing pad an app may give.
package cn.org.bjca.anysign.core;

public abstract class BJCAAnySignAbsSingleInputApi {
}
