// Stand-in for Play services' Continuation: maps a finished task to a result (or a next task).
package com.google.android.gms.tasks;

public interface Continuation {
    Object then(Task task) throws Exception;
}
