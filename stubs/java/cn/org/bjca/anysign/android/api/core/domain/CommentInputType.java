// Stand-in for the BJCA AnySign e-signature SDK (CommentInputType): how a copied text is written.
package cn.org.bjca.anysign.android.api.core.domain;

public enum CommentInputType {
    Normal, WhiteBoard
}
