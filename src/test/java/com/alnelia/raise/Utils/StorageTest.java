/*
 * Checks Storage against Robolectric's application context. It covers key-value save, load and
 * delete; Storage.DBObject subclasses saved as records with positive ids, counted and loaded by a
 * where clause; and relations between objects. Note, Place, Day and Trip are fixture types whose
 * public fields hold the test data. The "trip" argument on Trip.days pairs that list with Day's
 * trip field, which the relation test reads back.
 */
package com.alnelia.raise.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    public static class Note extends Storage.DBObject {
        public String text;
        public int stars;

        public Note() {
        }

        Note(String text, int stars) {
            this.text = text;
            this.stars = stars;
        }
    }

    public static class Place extends Storage.DBObject {
        public String name;
    }

    public static class Day extends Storage.DBObject {
        public int number;
        /**
         * The empty braces make an anonymous subclass, so the type argument Trip is kept in its
         * generic superclass and can be read by reflection; the Relations fields below use the
         * same form.
         */
        public RelationField<Trip> trip = new RelationField<Trip>() {};
    }

    // Trip sorts after Place and Day: both relations are kept with the target first
    public static class Trip extends Storage.DBObject {
        public String name;
        public Relations<Place> places = new Relations<Place>() {};
        public Relations<Day> days = new Relations<Day>("trip") {};
    }

    private Storage storage;

    @Before
    public void setUp() {
        storage = Storage.setupInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void valuesAreSavedLoadedAndDeleted() {
        // Saving an existing key replaces its value, and a key that was never saved loads as null.
        assertTrue(storage.save("name", "first"));
        assertEquals("first", storage.load("name"));
        storage.save("name", "second");
        assertEquals("second", storage.load("name"));
        storage.delete("name");
        assertNull(storage.load("name"));
        assertNull(storage.load("never saved"));
    }

    @Test
    public void objectsAreSavedLoadedCountedAndDeleted() throws Exception {
        Note first = new Note("first", 1), second = new Note("second", 2);
        // isStored stays false until the first save. Saving again after a change keeps the same id
        // and still leaves two records.
        assertFalse(first.isStored());
        assertTrue(first.save());
        assertTrue(first.isStored());
        assertTrue(second.save());
        long id = first.getID();
        assertTrue(id > 0);
        first.text = "changed";
        assertTrue(first.save());
        assertEquals(id, first.getID());
        assertEquals(2, Storage.count(Note.class));

        assertEquals(2, storage.load(Note.class).size());
        assertEquals("changed", ((Note) storage.load(id, Note.class)).text);
        // The condition string filters records, so only the note with 2 stars is returned.
        List<Note> starred = storage.load(Note.class, "stars = 2");
        assertEquals(1, starred.size());
        assertEquals("second", starred.get(0).text);
        // The table name comes from getStorableName, so the raw count sees the same records as
        // count.
        assertEquals(1, storage.rawQueryCount(Storage.DBTable.getStorableName(Note.class), "stars = 2"));

        assertTrue(second.delete());
        assertEquals(1, Storage.count(Note.class));
        // Deleting by class removes every Note record, and the count drops from 1 to 0.
        storage.delete(Note.class);
        assertEquals(0, Storage.count(Note.class));
    }

    @Test
    public void relationsAreSavedThroughJoinTableAndRelationField() {
        Trip trip = new Trip();
        trip.name = "Coast";
        for (String name : new String[]{"Harbour", "Lighthouse"}) {
            Place place = new Place();
            place.name = name;
            trip.places.add(place);
        }
        Day day = new Day();
        day.number = 1;
        trip.days.add(day);
        assertTrue(trip.save());

        Trip loaded = (Trip) storage.load(trip.getID(), Trip.class);
        // Two places are linked, and loading is expected to keep insertion order, with "Harbour"
        // first.
        assertEquals(2, loaded.places.query().count());
        List<Place> places = loaded.places.load();
        assertEquals(2, places.size());
        assertEquals("Harbour", places.get(0).name);
        List<Day> days = loaded.days.load();
        assertEquals(1, days.size());
        assertEquals(1, days.get(0).number);
        // The day's back-reference is expected to resolve to the saved trip.
        assertEquals("Coast", days.get(0).trip.get().name);
    }

    @Test
    public void missingObjectsAreNotFound() {
        Note note = new Note("deleted", 0);
        // Deleting an object that was never saved returns false. After a real delete, loading by
        // its id returns null and a second delete returns false again.
        assertFalse(note.delete());
        note.save();
        assertTrue(note.delete());
        assertNull(storage.load(note.getID(), Note.class));
        assertFalse(note.delete());
    }
}
