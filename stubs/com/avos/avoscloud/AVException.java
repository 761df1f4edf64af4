// Stand-in for LeanCloud.
package com.avos.avoscloud;

public class AVException extends Exception {
}
