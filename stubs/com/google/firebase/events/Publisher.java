// Stand-in for Firebase's event Publisher.
package com.google.firebase.events;

public interface Publisher {
}
