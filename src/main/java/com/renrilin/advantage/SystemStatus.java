/*
 * Declares the callback by which a screen is told that a passing system status has ended.
 */
package com.renrilin.advantage;

/**
 * System status notifications. A screen that shows a passing status (preloading) tells the
 * registered refreshable when that status is over.
 */
public class SystemStatus {

    public interface IRefreshable {
        void onSystemStatusChanged();
    }
}
