package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void mergeAddsKeepsAndReplacesDeletingTheOldFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        mine.setFilename("kept", "kept.mp3");
        mine.setCached("kept", true);
        mine.setFilename("replaced", "replaced-old.mp3");
        mine.setCached("replaced", true);
        File old = new File(mine.getPath("replaced"));
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());

        AudioCacheMap theirs = new AudioCacheMap(null);
        theirs.setFilename("kept", "other.mp3");
        theirs.setFilename("replaced", "replaced-new.mp3");
        theirs.setCached("replaced", true);
        theirs.setFilename("added", "added.mp3");
        mine.merge(theirs);

        assertTrue(mine.getPath("kept").endsWith("/kept.mp3"));
        assertTrue(mine.isCached("kept"));
        assertTrue(mine.getPath("replaced").endsWith("/replaced-new.mp3"));
        assertTrue(mine.hasItem("added"));
        AudioCacheServiceTest.waitFor(() -> !deleted.isEmpty());
        assertEquals("replaced " + old.getAbsolutePath() + " true", deleted.get(0));
        assertFalse(old.exists());
    }

    @Test
    public void makeFilenameNumbersANameThatAnotherKeyHolds() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename("http://a/x/track.mp3", "track.mp3");
        assertEquals("track.mp3", map.makeFilename("http://a/x/track.mp3"));
        assertEquals("track1.mp3", map.makeFilename("http://b/y/track.mp3"));
        assertEquals("audio", map.makeFilename("http://b/"));
    }
}
