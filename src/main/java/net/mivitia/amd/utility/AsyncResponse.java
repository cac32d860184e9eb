/*
 * Callback a background task uses to return results and report status.
 */
package net.mivitia.amd.utility;

import java.util.LinkedList;

public interface AsyncResponse {
    void processFinish(LinkedList results);
    void updateStatus(String status);
}
