// Stand-in for LeanCloud.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
