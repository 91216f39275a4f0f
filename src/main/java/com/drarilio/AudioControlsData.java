/*
 * Lazily created, process-wide holder for the current radio show and the main and backup stream
 * titles and sources, read and written directly through its public fields.
 */
package com.drarilio;

public class AudioControlsData {

    private static AudioControlsData data;
    public static AudioControlsData getData() {
        if(data == null) {
            data = new AudioControlsData();
        }
        return data;
    }

    private AudioControlsData() {
        // Prevents instantiation.
    }

    public String currentRadioShow;
    public String streamTitle;
    public String dataSourceStream;
    public String backupStreamTitle;
    public String backupDataSourceStream;
}
