package app.camera;

import com.google.zxing.ResultPoint;
import com.lornevan.tcg.thirdpart.TDC.ViewfinderView;

/**
 * Passes the points the decoder finds to the viewfinder, which draws them.
 */
public final class ResultPointCallback implements com.google.zxing.ResultPointCallback {

    private final ViewfinderView viewfinderView;

    public ResultPointCallback(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinderView.addPossibleResultPoint(point);
    }
}
