/*
 * Turns pending health data into one JSON export through JsonWriter, and queues new or deleted
 * slots and recordings so they reach a later export. The static enqueue methods add an exportable
 * reference (a DataType plus ids) to the current SleepDatabase. exportAll later reads those
 * references back by DataType, loads each referenced item, and writes a meta block, then
 * generators, recordings, slots, the user config and deletions, always in that order. A single
 * SleepExporter instance carries one shared item budget through every write method: the references
 * it consumed plus a counter for items written without a reference of their own. That budget is
 * compared with maxItems before each top-level item, and persist walks the consumed references
 * afterwards.
 */
package galmerio;

import android.util.JsonWriter;

import com.telnonex.support.Logger;

import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * Instances exist only as the result of exportAll; the private static write methods fill entries
 * and sentCount while the document is being written.
 */
public class SleepExporter {
    /**
     * Wall-clock milliseconds taken once in the constructor, so every item in one export shares a
     * single timestamp; exportAll writes it divided by 1000.
     */
    private final long exportTime;
    private final HealthDatabase store;
    /**
     * Exportable references read from the store during this export, added in the order the
     * sections are written; persist iterates this list.
     */
    private final ArrayList<TimelineItem> entries;
    /**
     * Items written that have no queue reference of their own, namely non-server generators and
     * every nested slot of a sleep or timed recording. The static write methods increment it
     * directly.
     */
    private int sentCount;
    private static final Logger LOG = Logger.forClass(EnumCodes.class);

    /**
     * Size of the shared budget: references consumed plus sentCount. For example, 3 generators, 2
     * recording references and 40 nested slots give 2 + 43 = 45, and that is the number each loop
     * compares with maxItems.
     */
    public int getCount() {
        return this.entries.size() + this.sentCount;
    }

    /**
     * Calls existsExportable on the store once per consumed reference, in export order, and
     * returns true whenever the loop finishes. The value of each call is not used, and sentCount
     * plays no part.
     */
    public boolean persist() {
        for (TimelineItem entry : this.entries) {
            this.store.existsExportable(entry);
        }
        return true;
    }

    /**
     * True when no queue references were consumed, even if sentCount is above zero. An export that
     * wrote only generators therefore still reports empty.
     */
    public boolean isEmpty() {
        boolean result = true;
        if (!this.entries.isEmpty()) {
            result = false;
        }
        return result;
    }

    /**
     * Package-private; exportAll is the only caller shown. Entries start empty and sentCount
     * starts at zero.
     */
    SleepExporter(HealthDatabase store) {
        this.entries = new ArrayList<>();
        this.exportTime = System.currentTimeMillis();
        this.store = store;
    }

    /**
     * Queues an export reference for a stored slot. It returns true when nothing needs queueing:
     * the store is disabled, the slot type is outside the five exported types, or the generator is
     * a server generator. It returns false for an undefined generator and otherwise returns the
     * result of insertExportable.
     */
    public static boolean enqueueSlot(Slot slot) {
        HealthDatabase store = SleepDatabase.getCurrent();
        boolean result;
        if (store.isEnabled()) {
            // The type check comes first, so slotRecordType is only reached with one of its five
            // mapped types and never yields Undefined from here.
            if (!isSlotType(slot.getSlotType())) {
                result = true;
            } else {
                Generator generator = store.getGeneratorRepository().getGenerator(slot.getGeneratorId());
                // A slot whose generator id does not resolve to a defined generator is reported as
                // a failure rather than as a skip.
                if (!generator.isDefined()) {
                    result = false;
                } else if (generator.getType() == GeneratorType.SERVER) {
                    result = true;
                } else {
                    // Keyed by the slot's row id, with no extra identifier; the slot sections
                    // later load each slot by this id through findById.
                    result = store.insertExportable(slotRecordType(slot.getSlotType()), slot.getRowId(), null);
                }

            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Mirror of enqueueSlot for a removed slot, with the same checks and the same results.
     */
    public static boolean enqueueSlotDeletion(Slot slot) {
        HealthDatabase store = SleepDatabase.getCurrent();
        boolean result;
        if (store.isEnabled()) {
            if (!isSlotType(slot.getSlotType())) {
                result = true;
            } else {
                Generator generator = store.getGeneratorRepository().getGenerator(slot.getGeneratorId());
                if (!generator.isDefined()) {
                    result = false;
                } else if (generator.getType() == GeneratorType.SERVER) {
                    result = true;
                } else {
                    // Queued with the unique record id and the generator's identifier value
                    // instead of the row id. writeDeletedRecords emits each deletion reference's
                    // itemId as uniqueId and its itemIdEx as genSerial.
                    result = store.insertExportable(deletedSlotRecordType(slot.getSlotType()), slot.getUniqueRecId(), generator.getIdentifierValue());
                }

            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Queues an export reference for a recording. There is no type filter here, and the generator
     * comes from the recording itself rather than from a repository lookup.
     */
    public static boolean enqueueRecording(Recording recording) {
        HealthDatabase store = SleepDatabase.getCurrent();
        boolean result;
        if (store.isEnabled()) {
            Generator generator = recording.getGenerator();
            if (!generator.isDefined()) {
                result = false;
            } else if (generator.getType() == GeneratorType.SERVER) {
                result = true;
            } else {
                // Keyed by the recording id, which the recording sections pass to
                // findRecordingById.
                result = store.insertExportable(recordingRecordType(recording.getType()), recording.getId(), null);
            }

        } else {
            result = true;
        }
        return result;
    }

    /**
     * Deletion counterpart of enqueueRecording, with the same enabled, undefined and server
     * checks.
     */
    public static boolean enqueueRecordingDeletion(Recording recording) {
        HealthDatabase store = SleepDatabase.getCurrent();
        boolean result;
        if (store.isEnabled()) {
            Generator generator = recording.getGenerator();
            if (!generator.isDefined()) {
                result = false;
            } else if (generator.getType() == GeneratorType.SERVER) {
                result = true;
            } else {
                // As with slot deletions, the unique record id and the generator identifier are
                // stored, and they reappear as uniqueId and genSerial in the deleted section.
                result = store.insertExportable(deletedRecordingRecordType(recording.getType()), recording.getUniqueRecId(), generator.getIdentifierValue());
            }

        } else {
            result = true;
        }
        return result;
    }

    /**
     * Membership test for the slot types that the enqueue paths accept: MONITOR, RMR, HEART_RATE,
     * WEIGHT and RESPIRATION. Every other value gives false.
     */
    private static boolean isSlotType(SlotType slot) {
        boolean firstOut;
        switch (slot) {
            case MONITOR:
                firstOut = true;
                return firstOut;
            case RMR:
                firstOut = true;
                return firstOut;
            case HEART_RATE:
                firstOut = true;
                return firstOut;
            case WEIGHT:
                firstOut = true;
                return firstOut;
            case RESPIRATION:
                firstOut = true;
                return firstOut;
            default:
                firstOut = false;
                return firstOut;
        }
    }

    /**
     * Maps an accepted slot type to its insert DataType. HEART_RATE becomes SlotUserHeart, not
     * SlotHeart, and any unlisted type gives Undefined.
     */
    private static DataType slotRecordType(SlotType slot) {
        DataType firstOut;
        switch (slot) {
            case MONITOR:
                firstOut = DataType.SlotMon;
                return firstOut;
            case RMR:
                firstOut = DataType.SlotRMR;
                return firstOut;
            case HEART_RATE:
                firstOut = DataType.SlotUserHeart;
                return firstOut;
            case WEIGHT:
                firstOut = DataType.SlotUserWeight;
                return firstOut;
            case RESPIRATION:
                firstOut = DataType.SlotRespiration;
                return firstOut;
            default:
                firstOut = DataType.Undefined;
                return firstOut;
        }
    }

    /**
     * Same mapping as slotRecordType but to the Deleted* variants, for example WEIGHT to
     * DeletedSlotUserWeight.
     */
    private static DataType deletedSlotRecordType(SlotType slot) {
        DataType firstOut;
        switch (slot) {
            case MONITOR:
                firstOut = DataType.DeletedSlotMon;
                return firstOut;
            case RMR:
                firstOut = DataType.DeletedSlotRMR;
                return firstOut;
            case HEART_RATE:
                firstOut = DataType.DeletedSlotUserHeart;
                return firstOut;
            case WEIGHT:
                firstOut = DataType.DeletedSlotUserWeight;
                return firstOut;
            case RESPIRATION:
                firstOut = DataType.DeletedSlotRespiration;
                return firstOut;
            default:
                firstOut = DataType.Undefined;
                return firstOut;
        }
    }

    /**
     * Maps a recording mode to its insert DataType: TIMED, SLEEP and NAP each have their own
     * value, and any other mode gives Undefined.
     */
    private static DataType recordingRecordType(RecordingMode slot) {
        DataType firstOut;
        switch (slot) {
            case TIMED:
                firstOut = DataType.RecordingTimed;
                return firstOut;
            case SLEEP:
                firstOut = DataType.RecordingSleep;
                return firstOut;
            case NAP:
                firstOut = DataType.RecordingNap;
                return firstOut;
            default:
                firstOut = DataType.Undefined;
                return firstOut;
        }
    }

    /**
     * Deletion counterpart of recordingRecordType: TIMED, SLEEP and NAP map to their
     * DeletedRecording* values, and any other mode gives Undefined.
     */
    private static DataType deletedRecordingRecordType(RecordingMode slot) {
        DataType firstOut;
        switch (slot) {
            case TIMED:
                firstOut = DataType.DeletedRecordingTimed;
                return firstOut;
            case SLEEP:
                firstOut = DataType.DeletedRecordingSleep;
                return firstOut;
            case NAP:
                firstOut = DataType.DeletedRecordingNap;
                return firstOut;
            default:
                firstOut = DataType.Undefined;
                return firstOut;
        }
    }

    /**
     * Asks the store for one count over all eighteen recording and slot DataTypes, nine insert and
     * nine deleted. It returns true only when that count is positive, so zero or a negative count
     * means there is nothing to sync.
     */
    public static boolean hasSyncableRecords(HealthDatabase store) {
        boolean result = true;
        if (store.countExportables(DataType.RecordingSleep, DataType.RecordingNap, DataType.RecordingTimed, DataType.SlotHeart, DataType.SlotMon, DataType.SlotRespiration, DataType.SlotRMR, DataType.SlotUserHeart, DataType.SlotUserWeight, DataType.DeletedRecordingSleep, DataType.DeletedRecordingNap, DataType.DeletedRecordingTimed, DataType.DeletedSlotHeart, DataType.DeletedSlotMon, DataType.DeletedSlotRespiration, DataType.DeletedSlotRMR, DataType.DeletedSlotUserHeart, DataType.DeletedSlotUserWeight) <= 0) {
            result = false;
        }
        return result;
    }

    /**
     * Writes the full export to w as a single JSON object and returns the exporter that holds the
     * consumed references. Any IOException from the writer escapes unchecked through SneakyThrows
     * and leaves w inside an unclosed object. A maxItems of zero or less makes every budgeted
     * section write an empty array.
     */
    @SneakyThrows
    public static SleepExporter exportAll(HealthDatabase store, JsonWriter w, int maxItems) {
        SleepExporter exporter = new SleepExporter(store);

        w.beginObject();
        w.name("alohaMetaSection");


        w.beginObject();


        w.name("exportFormatVersion");


        // The format version is a fixed 1, and libraryVersion below is a fixed 0; only
        // schemaVersion comes from the store.
        w.value(1L);
        w.name("exportTime");
        // Seconds, truncated by integer division: 12345678 ms is written as 12345.
        w.value(exporter.exportTime / 1000L);
        w.name("libraryVersion");
        w.value(0L);
        w.name("schemaVersion");
        w.value(store.getVersion());
        w.endObject();
        w.name("generatorSection");
        // The sections share one budget through exporter, so their order decides priority.
        // Generators consume it first, and with maxItems 5 and six generators, no recording, slot
        // or deletion reference is read at all.
        writeGenerators(store, w, maxItems, exporter);
        w.name("recordingSection");
        writeRecordings(store, w, maxItems, exporter);
        w.name("slotSection");
        writeSlots(store, w, maxItems, exporter);
        w.name("userSection");
        writeUserConfigs(store, w, maxItems, exporter);
        w.name("deletedSection");
        writeDeletedSection(store, w, maxItems, exporter);
        // Closes the root object only after all five sections have returned; each section balances
        // its own begin and end calls.
        w.endObject();

        return exporter;
    }

    /**
     * Writes every non-server generator as {generators:[...], itemCount:n}, stopping once the
     * shared budget reaches maxItems.
     */
    @SneakyThrows
    private static void writeGenerators(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter exporter) {
        int count = 0;

        w.beginObject();
        w.name("generators");
        w.beginArray();
        GeneratorCursor gens = store.getGeneratorRepository().getGenerators(null, null);

        try {
            if (gens.moveToFirst()) {
                do {
                    // The cap is checked before each cursor row, including rows that turn out to
                    // be server generators.
                    if (exporter.getCount() >= maxItems) {
                        break;
                    }

                    Generator gen = gens.getGenerator();
                    // Server generators are left out entirely and cost nothing against the budget.
                    if (gen.getType() != GeneratorType.SERVER) {
                        writeGenerator(gen, w);
                        // Generators come from the repository rather than from the queue, so they
                        // count through sentCount and never appear in entries or reach persist.
                        ++exporter.sentCount;
                        ++count;
                    }
                } while (gens.moveToNext());
            }
        } finally {
            // The cursor is closed even when a writer call throws partway through.
            gens.close();
        }

        w.endArray();
        w.name("itemCount");
        // Counts only the generators actually written, so it can be smaller than the number of
        // cursor rows.
        w.value(count);
        w.endObject();
    }

    /**
     * Groups the sleep array before the timed array, so sleep and nap references use the budget
     * before timed ones.
     */
    @SneakyThrows
    private static void writeRecordings(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter exporter) {
        w.beginObject();
        w.name("sleepRecordings");
        writeSleepRecordings(store, w, maxItems, exporter);
        w.name("timedRecordings");
        writeTimedRecordings(store, w, maxItems, exporter);
        w.endObject();
    }

    /**
     * Writes sleep and nap references as {sleepRecordingArray:[...], itemCount:n} while the shared
     * budget stays under maxItems.
     */
    @SneakyThrows
    private static void writeSleepRecordings(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter exporter) {
        w.beginObject();
        w.name("sleepRecordingArray");
        w.beginArray();
        int count = 0;
        // Nap and sleep references are read through one cursor and share one output array.
        TimelineCursor exportables = store.getExportables(new DataType[]{DataType.RecordingSleep, DataType.RecordingNap});
        boolean sleep = false;

        try {
            sleep = exportables.moveToFirst();

            // The budget is checked only between recordings. One recording with all its nested
            // slots is always written whole, so with maxItems 10, a count of 9 and a recording of
            // 50 slots, the count ends at 60.
            while (sleep && exporter.getCount() < maxItems) {
                TimelineItem entry = exportables.getItem();
                // The ref is added before the recording is looked up. A ref whose recording is
                // missing or is not a SleepRecording still counts toward the cap and stays in
                // entries, but it is neither written nor counted in itemCount.
                exporter.entries.add(entry);
                RecordingDao dao = store.getRecordingDao();
                Recording rec = dao.findRecordingById(entry.itemId);
                if (rec != null && rec instanceof SleepRecording) {
                    ++count;
                    writeSleepRecording((SleepRecording) rec, w, maxItems, exporter);
                }

                // The cursor advances whether or not the reference resolved to a SleepRecording.
                sleep = exportables.moveToNext();
            }
        } finally {
            exportables.close();
        }

        w.endArray();
        w.name("itemCount");
        w.value(count);
        w.endObject();
    }

    /**
     * Writes one sleep recording object. Its slotSection is produced inline by writeSleepSlots,
     * which adds every slot to sentCount.
     */
    @SneakyThrows
    private static void writeSleepRecording(SleepRecording rec, JsonWriter w, int maxItems, SleepExporter exporter) {
        w.beginObject();
        w.name("location");
        writeLocation(rec.getLocation(), w);
        w.name("generatorId");
        w.value(rec.getGeneratorId());
        w.name("id");
        w.value(rec.getId());
        w.name("accelerometerSection");
        w.beginObject();
        // accelerometerSection here and bucketSection below are always empty objects.
        w.endObject();
        w.name("alarmFireTimes");
        w.beginArray();
        long[] alarmTriggers = rec.getAlarmTriggers();

        // One number per alarm trigger time; an empty array from getAlarmTriggers writes [].
        for (long alarmTime : alarmTriggers) {
            w.value(alarmTime);
        }

        w.endArray();
        w.name("awakeToSleepTransitions");
        w.value(rec.getAwakeToSleepTransitions());
        w.name("bucketSection");
        w.beginObject();
        w.endObject();
        w.name("deepToLightTransitions");
        w.value(rec.getDeepToLightTransitions());
        w.name("deletePending");
        w.value(rec.isDeletePending());
        w.name("duration");
        w.value(rec.getDuration());
        w.name("endTimeBlt");
        w.value(rec.getTimeBltEnd());
        w.name("endTimeGmt");
        w.value(rec.getTimeEnd());
        w.name("gmtOffset");
        // gmtOffset carries the start offset, and gmtOffsetEnd the end offset.
        w.value(rec.getOffsetStart());
        w.name("gmtOffsetEnd");
        w.value(rec.getOffsetEnd());
        w.name("lightToDeepTransitions");
        w.value(rec.getLightToDeepTransitions());
        w.name("measurementSensitivity");
        w.value(rec.getMeasurementSensitivity());
        w.name("measurementSite");
        w.value(EnumCodes.stationKindCodec.codeOf(rec.getMeasurementSite()));
        w.name("measurementType");
        w.value(rec.getMeasurementType());
        w.name("name");
        // A null recording name is written as an empty string, so the field is never JSON null.
        w.value(rec.getRecordingName() != null ? rec.getRecordingName() : "");
        w.name("redundantForTime");
        w.value(rec.isRedundantForTime());
        w.name("sleepToAwakeTransitions");
        w.value(rec.getSleepToAwakeTransitions());
        w.name("slotSection");
        // Nested slots are written in the middle of the recording object, between
        // sleepToAwakeTransitions and startTimeBlt.
        writeSleepSlots(rec, w, maxItems, exporter);
        w.name("startTimeBlt");
        w.value(rec.getTimeBltStart());
        w.name("startTimeGmt");
        w.value(rec.getTimeStart());
        w.name("state");
        w.value(EnumCodes.pendingCodec.codeOf(rec.getState()));
        w.name("tts");
        w.value(rec.getTimeToSleep());
        w.name("type");
        w.value(EnumCodes.auxCodec.codeOf(rec.getType()));
        w.name("uniqueId");
        w.value(rec.getUniqueRecId());
        w.name("secsSleep");
        w.value(rec.getTotalSecsSleep());
        w.name("secsLight");
        w.value(rec.getTotalSecsLight());
        w.name("secsDeep");
        w.value(rec.getTotalSecsDeep());
        w.name("secsAwake");
        w.value(rec.getTotalSecsAwake());
        w.endObject();
    }

    /**
     * Writes all of a sleep recording's samples as a column header plus rows. The header from
     * writeSleepSlotFields and each row from writeSleepSlot must keep the same 11 positions.
     */
    @SneakyThrows
    private static void writeSleepSlots(SleepRecording rec, JsonWriter w, int maxItems, SleepExporter exporter) {
        int count = 0;

        w.beginObject();
        w.name("slotArrayFields");
        writeSleepSlotFields(w);
        w.name("slotDataArray");
        w.beginArray();
        SlotCursor slots = rec.getSamples();

        try {
            // No budget check here, so every sample is written; each one raises both the local
            // itemCount and sentCount by one.
            for (boolean hasSlots = slots.moveToFirst(); hasSlots; hasSlots = slots.moveToNext()) {
                ++count;
                ++exporter.sentCount;
                // Every slot of a sleep recording must be a SlotSleepDetail. Any other slot class
                // throws ClassCastException here.
                writeSleepSlot((SlotSleepDetail) slots.getSlot(), w);
            }
        } finally {
            slots.close();
        }

        w.endArray();
        w.name("itemCount");
        w.value(count);
        w.endObject();
    }

    /**
     * Timed counterpart of writeSleepRecordings, reading only RecordingTimed references into
     * timedRecordingArray.
     */
    @SneakyThrows
    private static void writeTimedRecordings(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter exporter) {
        int count = 0;

        w.beginObject();
        w.name("timedRecordingArray");
        w.beginArray();
        TimelineCursor exportables = store.getExportables(new DataType[]{DataType.RecordingTimed});

        try {
            // The cap is tested before each reference, and the reference enters entries before its
            // recording is loaded. One that is missing or not a TimedRecording still uses budget
            // but is not written or counted.
            for (boolean hasSlots = exportables.moveToFirst(); hasSlots && exporter.getCount() < maxItems; hasSlots = exportables.moveToNext()) {
                TimelineItem entry = exportables.getItem();
                exporter.entries.add(entry);
                RecordingDao dao = store.getRecordingDao();
                Recording rec = dao.findRecordingById(entry.itemId);
                if (rec != null && rec instanceof TimedRecording) {
                    ++count;
                    writeTimedRecording((TimedRecording) rec, w, maxItems, exporter);
                }
            }
        } finally {
            exportables.close();
        }

        w.endArray();
        w.name("itemCount");
        w.value(count);
        w.endObject();
    }

    /**
     * Writes one timed recording object. Its histogram comes from getSlots and its nested samples
     * come from writeTimedSlots.
     */
    @SneakyThrows
    private static void writeTimedRecording(TimedRecording rec, JsonWriter w, int maxItems, SleepExporter exporter) {
        w.beginObject();
        w.name("location");
        writeLocation(rec.getLocation(), w);
        w.name("generatorId");
        w.value(rec.getGeneratorId());
        w.name("id");
        w.value(rec.getId());
        w.name("activeTime");
        w.value(rec.getActiveTimeS());
        w.name("calDistanceM");
        w.value(rec.getCalibratedDistanceM());
        w.name("calState");
        w.value(EnumCodes.calibrationCodec.codeOf(rec.getCalState()));
        w.name("canUseToCal");
        w.value(rec.canUseToCalibrate());
        w.name("deletePending");
        w.value(rec.isDeletePending());
        w.name("distanceM");
        w.value(rec.getDistanceM());
        w.name("duration");
        w.value(rec.getDuration());
        w.name("endTimeBlt");
        w.value(rec.getTimeBltEnd());
        w.name("endTimeGmt");
        w.value(rec.getTimeEnd());
        w.name("gmtOffset");
        w.value(rec.getOffsetStart());
        w.name("gmtOffsetEnd");
        w.value(rec.getOffsetEnd());
        w.name("histogramSection");
        // The histogram list must be non-null, because writeHistogram iterates it directly.
        writeHistogram(rec.getSlots(), w);
        w.name("kCals");
        w.value(rec.getKiloCalories());
        w.name("name");
        // A null name becomes an empty string, as in the sleep recording.
        w.value(rec.getRecordingName() != null ? rec.getRecordingName() : "");
        w.name("slotSection");
        writeTimedSlots(rec, w, maxItems, exporter);
        w.name("redundantForTime");
        w.value(rec.isRedundantForTime());
        w.name("startTimeBlt");
        w.value(rec.getTimeBltStart());
        w.name("startTimeGmt");
        w.value(rec.getTimeStart());
        w.name("state");
        w.value(EnumCodes.pendingCodec.codeOf(rec.getState()));
        w.name("steps");
        w.value(rec.getSteps());
        w.name("type");
        w.value(EnumCodes.auxCodec.codeOf(rec.getType()));
        w.name("uniqueId");
        w.value(rec.getUniqueRecId());
        w.name("useToCal");
        w.value(rec.isCalibrationPending());
        w.endObject();
    }

    /**
     * Writes a timed recording's samples with the monitor column layout, once per sample, and adds
     * each one to sentCount without checking the cap.
     */
    @SneakyThrows
    private static void writeTimedSlots(TimedRecording rec, JsonWriter w, int maxItems, SleepExporter exporter) {
        int count = 0;

        w.beginObject();
        w.name("slotArrayFields");
        writeMonitorSlotFields(w);
        w.name("slotDataArray");
        w.beginArray();
        SlotCursor slots = rec.getSamples();

        try {
            // Each iteration advances the cursor only after the sample has been written, and the
            // finally block closes the cursor whatever happens.
            for (boolean hasSlots = slots.moveToFirst(); hasSlots; hasSlots = slots.moveToNext()) {
                ++count;
                ++exporter.sentCount;
                // Every slot of a timed recording must be a SlotMonitorDetail, or this cast throws
                // ClassCastException.
                writeMonitorSlot((SlotMonitorDetail) slots.getSlot(), w);
            }
        } finally {
            slots.close();
        }

        w.endArray();
        w.name("itemCount");
        w.value(count);
        w.endObject();
    }

    /**
     * Writes the four slot sections in fixed order; each one draws on the budget left after the
     * recordings.
     */
    @SneakyThrows
    private static void writeSlots(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter exporter) {
        w.beginObject();
        w.name("monitorSlots");
        writeMonitorSlots(store, w, maxItems, exporter);
        w.name("rmrSlots");
        writeRmrSlots(store, w, maxItems, exporter);
        w.name("userHeartRateSlots");
        writeUserHeartSlots(store, w, maxItems, exporter);
        w.name("userWeightSlots");
        writeUserWeightSlots(store, w, maxItems, exporter);
        w.endObject();
    }

    /**
     * Writes queued SlotMon references as monitor rows under the shared header, within the
     * remaining budget.
     */
    @SneakyThrows
    private static void writeMonitorSlots(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter exporter) {
        w.beginObject();
        w.name("slotArrayFields");
        writeMonitorSlotFields(w);
        w.name("slotDataArray");
        w.beginArray();
        int count = 0;
        TimelineCursor exportables = store.getExportables(new DataType[]{DataType.SlotMon});

        try {
            // Each reference is added to entries before the lookup, so one that does not resolve
            // to a SlotMonitorDetail still uses budget but is not written or counted.
            for (boolean hasSlots = exportables.moveToFirst(); hasSlots && exporter.getCount() < maxItems; hasSlots = exportables.moveToNext()) {
                TimelineItem entry = exportables.getItem();
                exporter.entries.add(entry);
                SlotDao sessionDao = store.getSessionDao();
                Slot rec = sessionDao.findById(entry.itemId);
                if (rec != null && rec instanceof SlotMonitorDetail) {
                    Slot slot = store.getSessionDao().findById(entry.itemId);
                    writeMonitorSlot((SlotMonitorDetail) slot, w);
                    ++count;
                }
            }
        } finally {
            exportables.close();
        }

        w.endArray();
        w.name("itemCount");
        w.value(count);
        w.endObject();
    }

    /**
     * Writes queued SlotRMR references as RMR rows, following the same cap and lookup rules as
     * writeMonitorSlots.
     */
    @SneakyThrows
    private static void writeRmrSlots(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter exporter) {
        w.beginObject();
        w.name("slotArrayFields");
        writeRmrSlotFields(w);
        w.name("slotDataArray");
        w.beginArray();
        int count = 0;
        TimelineCursor exportables = store.getExportables(new DataType[]{DataType.SlotRMR});

        try {
            for (boolean hasSlots = exportables.moveToFirst(); hasSlots && exporter.getCount() < maxItems; hasSlots = exportables.moveToNext()) {
                TimelineItem entry = exportables.getItem();
                exporter.entries.add(entry);
                SlotDao sessionDao = store.getSessionDao();
                Slot rec = sessionDao.findById(entry.itemId);
                if (rec != null && rec instanceof SlotRmrDetail) {
                    Slot slot = store.getSessionDao().findById(entry.itemId);
                    writeRmrSlot((SlotRmrDetail) slot, w);
                    ++count;
                }
            }
        } finally {
            exportables.close();
        }

        w.endArray();
        w.name("itemCount");
        w.value(count);
        w.endObject();
    }

    /**
     * Writes queued SlotUserHeart references as heart-rate rows. Only slots that load as
     * HeartRateSlot are written and counted.
     */
    @SneakyThrows
    private static void writeUserHeartSlots(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter exporter) {
        int count = 0;

        w.beginObject();
        w.name("slotArrayFields");
        writeHeartSlotFields(w);
        w.name("slotDataArray");
        w.beginArray();
        TimelineCursor exportables = store.getExportables(new DataType[]{DataType.SlotUserHeart});

        try {
            for (boolean hasSlots = exportables.moveToFirst(); hasSlots && exporter.getCount() < maxItems; hasSlots = exportables.moveToNext()) {
                TimelineItem entry = exportables.getItem();
                exporter.entries.add(entry);
                SlotDao sessionDao = store.getSessionDao();
                Slot rec = sessionDao.findById(entry.itemId);
                if (rec != null && rec instanceof HeartRateSlot) {
                    ++count;
                    writeHeartSlot((HeartRateSlot) rec, w);
                }
            }
        } finally {
            exportables.close();
        }

        w.endArray();
        w.name("itemCount");
        w.value(count);
        w.endObject();
    }

    /**
     * Writes queued SlotUserWeight references as weight rows. Only slots that load as WeightSlot
     * are written and counted.
     */
    @SneakyThrows
    private static void writeUserWeightSlots(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter exporter) {
        w.beginObject();
        w.name("slotArrayFields");
        writeWeightSlotFields(w);
        w.name("slotDataArray");
        w.beginArray();
        int count = 0;
        TimelineCursor exportables = store.getExportables(new DataType[]{DataType.SlotUserWeight});

        try {
            for (boolean hasSlots = exportables.moveToFirst(); hasSlots && exporter.getCount() < maxItems; hasSlots = exportables.moveToNext()) {
                TimelineItem entry = exportables.getItem();
                exporter.entries.add(entry);
                SlotDao sessionDao = store.getSessionDao();
                Slot rec = sessionDao.findById(entry.itemId);
                if (rec != null && rec instanceof WeightSlot) {
                    Slot slot = store.getSessionDao().findById(entry.itemId);
                    writeWeightSlot((WeightSlot) slot, w);
                    ++count;
                }
            }
        } finally {
            exportables.close();
        }

        w.endArray();
        w.name("itemCount");
        w.value(count);
        w.endObject();
    }

    /**
     * Always writes exactly one user config, loaded fresh from the store into a new UserState. It
     * is not limited by maxItems and adds nothing to the exporter's count.
     */
    @SneakyThrows
    private static void writeUserConfigs(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter sleepExporter) {
        w.beginObject();
        w.name("userConfigs");
        w.beginArray();
        UserState profile = new UserState();
        store.loadUser(profile);
        writeUserConfig(profile, store, w);
        w.endArray();
        w.name("itemCount");
        // Fixed at 1 because exactly one config is written.
        w.value(1);
        w.endObject();
    }

    /**
     * Writes deleted slots and then deleted recordings, each as an array plus itemCount, both
     * through writeDeletedRecords.
     */
    @SneakyThrows
    private static void writeDeletedSection(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter exporter) {
        w.beginObject();
        w.name("deletedSlots");
        w.beginObject();
        w.name("deletedSlotsArray");
        // Includes DeletedSlotHeart and DeletedSlotRespiration, which the slot sections above
        // never read.
        int count = writeDeletedRecords(store, w, maxItems, exporter, DataType.DeletedSlotHeart, DataType.DeletedSlotMon, DataType.DeletedSlotRespiration, DataType.DeletedSlotRMR, DataType.DeletedSlotUserHeart, DataType.DeletedSlotUserWeight);
        w.name("itemCount");
        w.value(count);
        w.endObject();
        w.name("deletedRecordings");
        w.beginObject();
        w.name("deletedRecordingArray");
        // Runs after the deleted slots, so it gets only the budget they leave; it may write
        // nothing at all.
        count = writeDeletedRecords(store, w, maxItems, exporter, DataType.DeletedRecordingSleep, DataType.DeletedRecordingNap, DataType.DeletedRecordingTimed);
        w.name("itemCount");
        w.value(count);
        w.endObject();
        w.endObject();
    }

    /**
     * Writes each queued reference of the given types as {genSerial, uniqueId} and returns how
     * many were written. No item is loaded, so every reference read within the budget is both
     * consumed and counted.
     */
    @SneakyThrows
    private static int writeDeletedRecords(HealthDatabase store, JsonWriter w, int maxItems, SleepExporter exporter, DataType... types) {
        int count = 0;

        w.beginArray();
        TimelineCursor exportables = store.getExportables(types);

        try {
            for (boolean hasSlots = exportables.moveToFirst(); hasSlots && exporter.getCount() < maxItems; hasSlots = exportables.moveToNext()) {
                TimelineItem entry = exportables.getItem();
                // Unlike the other sections, itemCount and entries stay equal here, because
                // nothing is filtered out.
                ++count;
                exporter.entries.add(entry);
                w.beginObject();
                w.name("genSerial");
                // itemIdEx holds the generator identifier stored by the deletion enqueue methods,
                // and itemId holds the unique record id.
                w.value(entry.itemIdEx);
                w.name("uniqueId");
                w.value(entry.itemId);
                w.endObject();
            }
        } finally {
            exportables.close();
        }

        w.endArray();
        return count;
    }

    /**
     * Writes one generator object. Device fields come from the generator, and several fields are
     * constants: deleteTime 0, maxPreferredTimezones 2, and empty envSensorFlags,
     * preferredTimezones and sensorFlags arrays.
     */
    @SneakyThrows
    private static void writeGenerator(Generator gen, JsonWriter w) {
        w.beginObject();
        w.name("id");
        w.value(gen.getId());
        w.name("userId");
        w.value(gen.getUserId());
        w.name("batteryLevel");
        w.beginObject();
        w.name("hostGmtOffset");
        // The three batteryLevel keys are filled from lastValue, state and startTime in that
        // order.
        w.value(gen.getBatteryInfo().lastValue);
        w.name("percent");
        w.value(gen.getBatteryInfo().state);
        w.name("time");
        w.value(gen.getBatteryInfo().startTime);
        w.endObject();
        w.name("channel");
        w.value(EnumCodes.linkCodec.codeOf(gen.getChannelType()));
        w.name("createTime");
        w.value(gen.getCreateTime());
        w.name("deleteTime");
        w.value(0L);
        w.name("dfuFlavor");
        w.value(EnumCodes.syncCodec.codeOf(gen.getDfuFlavor()));
        w.name("envSensorFlags");
        w.beginArray();
        w.endArray();
        w.name("firmwareVersion");
        w.value(gen.getFirmwareVersion());
        w.name("flags");
        w.beginArray();
        // Flag strings appear in this fixed order and only when their flag is set, so a generator
        // with no flags set writes [].
        if (gen.isFlagOne()) {
            w.value("vibe");
        }

        if (gen.isFlagTwo()) {
            w.value("hide");
        }

        if (gen.isFlagFour()) {
            w.value("del");
        }

        if (gen.isFlagHidden()) {
            w.value("nosync");
        }

        w.endArray();
        w.name("hwPlatformId");
        w.value(gen.getPlatformId());
        w.name("invalid");
        w.value(gen.isInvalid());
        w.name("lastRecordId");
        w.value(gen.getLastUniqueRecordId());
        w.name("lastSyncHostGmtOfs");
        w.value(gen.getSyncInfo().flags);
        w.name("lastSyncNewestGmtOfs");
        w.value(gen.getSyncInfo().kind);
        w.name("lastSyncOldestGmtOfs");
        w.value(gen.getSyncInfo().count);
        w.name("lastSyncStartTime");
        w.value(gen.getSyncInfo().span.start);
        w.name("lastSyncStopTime");
        w.value(gen.getSyncInfo().span.end);
        w.name("lastSyncTime");
        w.value(gen.getLastSyncTime());
        w.name("location");
        writeLocation(gen.getLocation(), w);
        w.name("maxPreferredTimezones");
        w.value(2L);
        w.name("name");
        w.value(gen.getGeneratorName() != null ? gen.getGeneratorName() : "");
        w.name("preferredTimezones");
        w.beginArray();
        w.endArray();
        w.name("preferredTimezonesEnabled");
        w.beginObject();
        w.name("value");
        // Always the string TS_FALSE wrapped in an object, whatever the generator holds.
        w.value("TS_FALSE");
        w.endObject();
        w.name("prodInfo");
        w.beginObject();
        w.name("config");
        w.value(gen.getProductInfo().getConfig());
        w.name("day");
        w.value(gen.getProductInfo().getDay());
        w.name("hwRev");
        w.value(gen.getProductInfo().getHardwareRev());
        w.name("mon");
        w.value(gen.getProductInfo().getMonth());
        w.name("other");
        w.value(gen.getProductInfo().getOtherInfo());
        w.name("set");
        w.value(gen.getProductInfo().getSet());
        w.name("test");
        w.value(gen.getProductInfo().getTestInfo());
        w.name("year");
        w.value(gen.getProductInfo().getYear());
        w.endObject();
        w.name("protoSupportChecker");
        w.beginObject();
        w.name("bits");
        // Protocol support bits as a binary string, most significant bit of each byte first
        StringBuilder builder = new StringBuilder();
        // Null bits leave the string empty. Otherwise each byte adds eight characters: bytes 0x05
        // and 0x80 give "0000010110000000".
        if (gen.getPduBits() != null) {
            for (byte b : gen.getPduBits()) {
                for (int i = 7; i >= 0; --i) {
                    // Shifting a negative byte sign-extends it, but bits 0 to 7 still match the
                    // byte, so 0x80 correctly yields 10000000.
                    if ((b >> i & 1) != 0) {
                        builder.append("1");
                    } else {
                        builder.append("0");
                    }
                }
            }
        }

        w.value(builder.toString());
        w.name("level");
        // level and syncProtoLevel below both carry getProtocolId.
        w.value(gen.getProtocolId());
        w.endObject();
        w.name("sensorFlags");
        w.beginArray();
        w.endArray();
        w.name("serial");
        w.value(gen.getIdentifierValue());
        w.name("sleepMeasurementSite");
        w.value(EnumCodes.remoteKindCodec.codeOf(gen.getSleepSite()));
        w.name("syncProtoLevel");
        w.value(gen.getProtocolId());
        w.name("type");
        w.value(EnumCodes.hardwareCodec.codeOf(gen.getType()));
        w.name("userPriority");
        w.value(gen.getUserPriority());
        w.name("uuidBLE");
        // The BLE UUID and both MAC addresses are written as empty strings when absent, never as
        // JSON null.
        w.value(gen.getUuidBle() == null ? "" : gen.getUuidBle());
        w.name("bleMacAddress");
        w.value(gen.getBleMacAddress() == null ? "" : gen.getBleMacAddress());
        w.name("wifiMacAddress");
        w.value(gen.getWifiMacAddress() == null ? "" : gen.getWifiMacAddress());
        w.name("uuidFs");
        w.value(gen.getStorageUuid());
        w.endObject();
    }

    /**
     * Column names for monitor rows, 15 in all. writeMonitorSlot must emit its values in exactly
     * this order, and the same header also serves the timed recording samples.
     */
    @SneakyThrows
    private static void writeMonitorSlotFields(JsonWriter w) {
        w.beginArray();
        w.value("dbid");
        w.value("generatorId");
        w.value("location");
        w.value("uniqueRecId");
        w.value("tsGMT");
        w.value("tsBLT");
        w.value("gmtOffset");
        w.value("userPriority");
        w.value("type");
        w.value("steps");
        w.value("distanceM");
        w.value("kCals");
        w.value("activeTime");
        w.value("isAerobic");
        w.value("activityType");
        w.endArray();
    }

    /**
     * Writes one monitor slot as a positional array matching writeMonitorSlotFields. Enum fields
     * are written as codes from EnumCodes.
     */
    @SneakyThrows
    private static void writeMonitorSlot(SlotMonitorDetail slot, JsonWriter w) {
        w.beginArray();
        w.value(slot.getRowId());
        w.value(slot.getGeneratorId());
        // The location column holds either an object or JSON null, so that the positions of later
        // columns do not shift.
        writeLocation(slot.getLocation(), w);
        w.value(slot.getUniqueRecId());
        w.value(slot.getTimestamp());
        w.value(slot.getBlt());
        w.value(slot.getGmtOffsetSecs());
        w.value(slot.getUserPriority());
        w.value(EnumCodes.modeCodec.codeOf(slot.getSlotType()));
        w.value(slot.getSteps());
        w.value(slot.getDistanceM());
        w.value(slot.getKcals());
        w.value(slot.getActiveTime());
        w.value(slot.isAerobic());
        w.value(EnumCodes.activityCodec.codeOf(slot.getActivityType()));
        w.endArray();
    }

    /**
     * Column names for sleep sample rows, 11 in all, matching writeSleepSlot position by position.
     */
    @SneakyThrows
    private static void writeSleepSlotFields(JsonWriter w) {
        w.beginArray();
        w.value("dbid");
        w.value("generatorId");
        w.value("location");
        w.value("uniqueRecId");
        w.value("tsGMT");
        w.value("tsBLT");
        w.value("gmtOffset");
        w.value("userPriority");
        w.value("type");
        w.value("sleepType");
        w.value("metric");
        w.endArray();
    }

    /**
     * Writes one sleep sample row. The last two columns are the coded sleep type and the raw sleep
     * metric.
     */
    @SneakyThrows
    private static void writeSleepSlot(SlotSleepDetail slot, JsonWriter w) {
        w.beginArray();
        w.value(slot.getRowId());
        w.value(slot.getGeneratorId());
        writeLocation(slot.getLocation(), w);
        w.value(slot.getUniqueRecId());
        w.value(slot.getTimestamp());
        w.value(slot.getBlt());
        w.value(slot.getGmtOffsetSecs());
        w.value(slot.getUserPriority());
        w.value(EnumCodes.modeCodec.codeOf(slot.getSlotType()));
        w.value(EnumCodes.reservedCodec.codeOf(slot.getSleepType()));
        w.value(slot.getSleepMetric());
        w.endArray();
    }

    /**
     * Column names for RMR rows, 10 in all, ending in KCals, which matches writeRmrSlot.
     */
    @SneakyThrows
    private static void writeRmrSlotFields(JsonWriter w) {
        w.beginArray();
        w.value("dbid");
        w.value("generatorId");
        w.value("location");
        w.value("uniqueRecId");
        w.value("tsGMT");
        w.value("tsBLT");
        w.value("gmtOffset");
        w.value("userPriority");
        w.value("type");
        w.value("KCals");
        w.endArray();
    }

    /**
     * Writes one RMR row: the nine shared columns followed by the calorie value.
     */
    @SneakyThrows
    private static void writeRmrSlot(SlotRmrDetail slot, JsonWriter w) {
        w.beginArray();
        w.value(slot.getRowId());
        w.value(slot.getGeneratorId());
        writeLocation(slot.getLocation(), w);
        w.value(slot.getUniqueRecId());
        w.value(slot.getTimestamp());
        w.value(slot.getBlt());
        w.value(slot.getGmtOffsetSecs());
        w.value(slot.getUserPriority());
        w.value(EnumCodes.modeCodec.codeOf(slot.getSlotType()));
        w.value(slot.getKCals());
        w.endArray();
    }

    /**
     * Column names for heart-rate rows, 13 in all, matching writeHeartSlot.
     */
    @SneakyThrows
    private static void writeHeartSlotFields(JsonWriter w) {
        w.beginArray();
        w.value("dbid");
        w.value("generatorId");
        w.value("location");
        w.value("uniqueRecId");
        w.value("tsGMT");
        w.value("tsBLT");
        w.value("gmtOffset");
        w.value("userPriority");
        w.value("type");
        w.value("bpm");
        w.value("signalStrength");
        w.value("sensorType");
        w.value("sensorLocation");
        w.endArray();
    }

    /**
     * Writes one heart-rate row. The sensor type and sensor location are written as codes, not as
     * enum names.
     */
    @SneakyThrows
    private static void writeHeartSlot(HeartRateSlot slot, JsonWriter w) {
        w.beginArray();
        w.value(slot.getRowId());
        w.value(slot.getGeneratorId());
        writeLocation(slot.getLocation(), w);
        w.value(slot.getUniqueRecId());
        w.value(slot.getTimestamp());
        w.value(slot.getBlt());
        w.value(slot.getGmtOffsetSecs());
        w.value(slot.getUserPriority());
        w.value(EnumCodes.modeCodec.codeOf(slot.getSlotType()));
        w.value(slot.getBpm());
        w.value(slot.getSignalStrength());
        w.value(EnumCodes.legacyCodec.codeOf(slot.getSensorType()));
        w.value(EnumCodes.mattressCodec.codeOf(slot.getSensorLoc()));
        w.endArray();
    }

    /**
     * Column names for weight rows, 10 in all, ending in weightKg.
     */
    @SneakyThrows
    private static void writeWeightSlotFields(JsonWriter w) {
        w.beginArray();
        w.value("dbid");
        w.value("generatorId");
        w.value("location");
        w.value("uniqueRecId");
        w.value("tsGMT");
        w.value("tsBLT");
        w.value("gmtOffset");
        w.value("userPriority");
        w.value("type");
        w.value("weightKg");
        w.endArray();
    }

    /**
     * Writes one weight row: the nine shared columns followed by the weight.
     */
    @SneakyThrows
    private static void writeWeightSlot(WeightSlot slot, JsonWriter w) {
        w.beginArray();
        w.value(slot.getRowId());
        w.value(slot.getGeneratorId());
        writeLocation(slot.getLocation(), w);
        w.value(slot.getUniqueRecId());
        w.value(slot.getTimestamp());
        w.value(slot.getBlt());
        w.value(slot.getGmtOffsetSecs());
        w.value(slot.getUserPriority());
        w.value(EnumCodes.modeCodec.codeOf(slot.getSlotType()));
        w.value(slot.getWeightKg());
        w.endArray();
    }

    /**
     * Writes a location object only when the point is present and reports itself complete.
     * Otherwise it writes JSON null, so callers get a value in both cases, whether as an object
     * field or as an array element.
     */
    @SneakyThrows
    private static void writeLocation(GeoPoint loc, JsonWriter w) {
        if (loc != null && loc.isComplete()) {
            w.beginObject();
            w.name("altM");
            w.value(loc.alt);
            w.name("lat");
            w.value(loc.lat);
            w.name("lon");
            w.value(loc.lon);
            w.name("ts");
            w.value(loc.time);
            w.endObject();
        } else {
            w.nullValue();
        }
    }

    /**
     * Writes the single user config object from the loaded UserState plus store-level settings.
     * The nested alarms, alert, goal, nap and profile objects must all be non-null.
     */
    @SneakyThrows
    private static void writeUserConfig(UserState profile, HealthDatabase store, JsonWriter w) {
        w.beginObject();
        w.name("id");
        w.value(profile.userId);
        w.name("alarms");
        writeAlarmList(profile.alarms, w);
        w.name("alert");
        writeAlarmConfig(profile.alert, w);
        w.name("goal");
        writeGoalConfig(profile.goal, w);
        w.name("nap");
        writeNapConfig(profile.nap, w);
        w.name("snoozeDurMins");
        w.value(profile.snoozeDurMins);
        w.name("profile");
        writeUserProfile(profile.profile, w);
        w.name("defaultDeviceNameEnabled");
        w.value(store.isDefaultBandNameEnabled());
        w.name("defaultDeviceNameFormat");
        // Precondition: the store must be a SleepDatabase, or this cast throws ClassCastException.
        w.value(((SleepDatabase) store).getDefaultBandNameFormat());
        w.name("defaultRecordingNameEnabled");
        w.value(store.isDefaultRecordingNameEnabled());
        w.name("defaultRecordingNameFormat");
        w.value(((SleepDatabase) store).getDefaultRecordingNameFormat());
        w.name("sleepStopStepThreshold");
        w.value(store.getSleepStopStepThreshold());
        w.name("rmrCaloriesEnabled");
        w.value(store.isRmrCaloriesEnabled());
        w.name("preferredTimezones");
        w.beginArray();
        w.endArray();
        w.name("preferredTimezonesEnabled");
        // preferredTimezonesEnabled, preferredTimezones and sleepMeasurementSite are constants,
        // not read from the profile or the store.
        w.value(false);
        w.name("sleepMeasurementSite");
        w.value("unsupported");
        w.name("uuid");
        // Reads the uuid from the same nested profile object that writeUserProfile wrote above.
        w.value(profile.profile.uuid);
        w.endObject();
    }

    @SneakyThrows
    private static void writeUserProfile(UserProfile profile, JsonWriter w) {
        w.beginObject();
        w.name("heightCm");
        w.value(profile.heightCm);
        w.name("isFemale");
        w.value(profile.isFemale);
        w.name("birthTime");
        // birthTime is written through the long overload of value, so it is emitted as an integer.
        w.value((long) profile.birthTime);
        w.name("weightKg");
        w.value(profile.weightKg);
        w.endObject();
    }

    /**
     * Writes the goal settings. The numeric type becomes a string: 1 steps, 2 kcals, 3 dist, and
     * any other value an empty string.
     */
    @SneakyThrows
    private static void writeGoalConfig(ScheduleThresholds goal, JsonWriter w) {
        w.beginObject();
        w.name("aerobicSteps");
        w.value(goal.aerobicStepsGoal);
        w.name("sleepSecs");
        w.value(goal.sleepGoalSecs);
        w.name("startTimeMins");
        w.value(goal.startTimeMins);
        w.name("stopTimeMins");
        w.value(goal.stopTimeMins);
        w.name("thresholdCompleted");
        w.value(goal.thresholdCompleted);
        w.name("thresholdMajorityCompleted");
        w.value(goal.thresholdMajorityComplete);
        w.name("thresholdPartialCompleted");
        w.value(goal.thresholdPartialComplete);
        w.name("type");
        // For example, a goal type of 2 writes "kcals", and a type of 0 writes "".
        switch (goal.type) {
            case 1:
                w.value("steps");
                break;
            case 2:
                w.value("kcals");
                break;
            case 3:
                w.value("dist");
                break;
            default:
                w.value("");
        }

        w.endObject();
    }

    /**
     * Writes the alert settings, using the same type-to-string mapping as writeGoalConfig.
     */
    @SneakyThrows
    private static void writeAlarmConfig(TimeRule alert, JsonWriter w) {
        w.beginObject();
        w.name("durationMins");
        w.value(alert.durationMins);
        w.name("startTimeMins");
        w.value(alert.startTimeMins);
        w.name("stopTimeMins");
        w.value(alert.stopTimeMins);
        w.name("threshold");
        w.value(alert.threshold);
        w.name("type");
        switch (alert.type) {
            case 1:
                w.value("steps");
                break;
            case 2:
                w.value("kcals");
                break;
            case 3:
                w.value("dist");
                break;
            default:
                w.value("");
        }

        w.endObject();
    }

    /**
     * Writes the nap durations and the flag that chooses the calculated duration, copying each
     * field straight from DurationSettings.
     */
    @SneakyThrows
    private static void writeNapConfig(DurationSettings nap, JsonWriter w) {
        w.beginObject();
        w.name("defaultDurationSecs");
        w.value(nap.defaultDurationSecs);
        w.name("maxDurationSecs");
        w.value(nap.maxDurationSecs);
        w.name("mxCalculatedOptimalDuration");
        w.value(nap.calculatedDurationSecs);
        w.name("useMxCalculatedOptimalDuration");
        w.value(nap.useCalculatedDuration);
        w.endObject();
    }

    /**
     * Writes one object per Schedule in the list's iteration order; an empty list writes [].
     */
    @SneakyThrows
    private static void writeAlarmList(AlarmList list, JsonWriter w) {
        w.beginArray();

        for (Schedule alarm : (Iterable<Schedule>) list) {
            writeAlarmEntry(alarm, w);
        }

        w.endArray();
    }

    /**
     * Writes one alarm. Its type code becomes win, dur or cyc for 1, 2 or 3, and none for any
     * other value.
     */
    @SneakyThrows
    private static void writeAlarmEntry(Schedule alarm, JsonWriter w) {
        w.beginObject();
        w.name("id");
        w.value(alarm.id);
        w.name("userId");
        w.value(alarm.interval);
        w.name("enabled");
        w.value(alarm.everyDay);
        w.name("stopTimeMins");
        w.value(alarm.stopTimeMins);
        w.name("dayMask");
        w.value(alarm.dayMask);
        w.name("type");
        switch (alarm.type) {
            case 1:
                w.value("win");
                break;
            case 2:
                w.value("dur");
                break;
            case 3:
                w.value("cyc");
                break;
            default:
                w.value("none");
        }

        w.endObject();
    }

    /**
     * Writes the step histogram as a two-column header plus one [steps, cadence] pair per bucket.
     * A null list throws NullPointerException at the loop.
     */
    @SneakyThrows
    private static void writeHistogram(ArrayList<StepHistogram> list, JsonWriter w) {
        w.beginObject();
        w.name("histogramArrayFields");
        w.beginArray();
        w.value("steps");
        w.value("cadence");
        w.endArray();
        w.name("histogramData");
        w.beginArray();

        for (StepHistogram bucket : list) {
            w.beginArray();
            w.value(bucket.getStepCount());
            w.value(bucket.getCadenceMs());
            w.endArray();
        }

        w.endArray();
        w.name("itemCount");
        // itemCount equals the list size, because every bucket is written without filtering.
        w.value(list.size());
        w.endObject();
    }
}
