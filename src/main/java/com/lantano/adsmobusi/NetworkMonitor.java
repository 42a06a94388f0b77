/*
 * Process-wide singleton holding the last reported connection type, null until updated; the tests
 * read ConnectionCheckTask's outcome from it and reset it to null between tests.
 */
package com.lantano.adsmobusi;

import com.lantano.adsmobusi.utils.ConnectionType;

final class NetworkMonitor {

    private static final NetworkMonitor instance = new NetworkMonitor();

    private ConnectionType connectionType;

    static NetworkMonitor getInstance() {
        return instance;
    }

    final void updateConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    final ConnectionType getConnectionType() {
        return connectionType;
    }
}
