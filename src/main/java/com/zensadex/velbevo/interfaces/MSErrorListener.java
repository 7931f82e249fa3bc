/*
 * Single callback that receives an MSException when an error is reported.
 */
package com.zensadex.velbevo.interfaces;

import com.zensadex.velbevo.core.MSException;

public interface MSErrorListener {
    void onError(MSException error);
}
