package com.base.qrcodeinterface;

import java.io.Serializable;

/**
 * The scanner's look: viewfinder colours, the tip under the frame, and whether the gallery entry
 * shows.
 */
public class QrConfig implements Serializable {
    public int cornerColor;
    public int scanLineColor;
    public String tipsText;
    public boolean disabledGallery;
}
