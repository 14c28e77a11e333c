/*
 * A FileProvider subclass that adds nothing; FileProvider supplies all its behaviour.
 */
package com.dortara.momo.utils;

import android.support.v4.content.FileProvider;

public class BuglyFileProvider extends FileProvider{
}
