// Stand-in for media3's SeiReader: its closed-caption track outputs.
package androidx.media3.extractor.ts;

import androidx.media3.extractor.CeaUtil;

public class SeiReader {
    public final CeaUtil.Output[] outputs;

    public SeiReader(CeaUtil.Output... outputs) {
        this.outputs = outputs;
    }
}
