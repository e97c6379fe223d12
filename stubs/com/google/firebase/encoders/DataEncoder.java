// Stand-in for Firebase encoders' DataEncoder made by JsonDataEncoderBuilder: it holds the builder's configuration.
package com.google.firebase.encoders;

import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

public final class DataEncoder {
    public final JsonDataEncoderBuilder config;

    public DataEncoder(JsonDataEncoderBuilder config) {
        this.config = config;
    }
}
