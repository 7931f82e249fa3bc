/*
 * Result callback for a sync: onSuccess, or onFailure with an MSException.
 */
package com.zensadex.velbevo.interfaces;

import com.zensadex.velbevo.core.MSException;

public interface MSSyncListener {

    void onSuccess();
    void onFailure(MSException error);

}
