/*
 * Checks ObjectCompositeStorage built over an in-memory storage and a file storage. store writes
 * to every member, restore returns the first result it finds in list order, and an unreadable file
 * yields null instead of an exception.
 */
package ru.vl.chat.map.common.storage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ObjectStorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void compositeStoresEverywhereAndRestoresTheFirstFound() throws Exception {
        // The dir subfolder does not exist beforehand, so storing also has to create it.
        File file = new File(folder.getRoot(), "dir/profile.gz");
        ObjectInMemoryStorage<ArrayList<String>> memory = new ObjectInMemoryStorage<>();
        ObjectStorage<ArrayList<String>> composite = new ObjectCompositeStorage<>(
                Arrays.<ObjectStorage<ArrayList<String>>>asList(memory, new ObjectFileStorage<ArrayList<String>>(file)));

        composite.store(new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), composite.restore());

        // Clearing memory forces the composite to fall through to the file for the same list.
        memory.store(null);
        assertEquals(Arrays.asList("a", "b"), composite.restore());

        // Overwriting the file with bytes that are not gzip, while memory still holds null, leaves
        // no readable member, so restore returns null.
        FileOutputStream broken = new FileOutputStream(file);
        broken.write("not gzip".getBytes());
        broken.close();
        assertNull(composite.restore());
    }
}
