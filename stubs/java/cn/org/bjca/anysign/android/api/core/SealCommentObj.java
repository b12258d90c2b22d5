// Stand-in for the BJCA AnySign e-signature SDK (SealCommentObj): a remark written beside a seal.
package cn.org.bjca.anysign.android.api.core;

public class SealCommentObj {
}
