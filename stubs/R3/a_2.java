// Stand-in for Firebase's Event: the payload (a) published for one type.
package R3;

import com.google.firebase.DataCollectionDefaultChange;

public final class a_2 {
    public final DataCollectionDefaultChange a;

    public a_2(DataCollectionDefaultChange payload) {
        a = payload;
    }
}
