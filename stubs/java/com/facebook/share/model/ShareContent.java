// Stand-in for the Facebook SDK's ShareContent (what a share dialog is given), part of the Facebook sign-in service stand-in.
package com.facebook.share.model;

public abstract class ShareContent {
}
