/*
 * Adds an in-memory cache and call counters on top of the parent repetition store, keyed by
 * "name;userID;schemaID". Reads try the user's key, then the shared key "name;0;0", and only then
 * load from the parent and cache the result. Updates and deletes write through the parent first
 * and then evict the affected keys, so the next read reloads them. A second map from schedule ID
 * to key lets lookups by ID reuse cached objects. getScheduleName can answer from that key alone.
 * Schema moves evict every key that ends with the old user and schema part, in both maps.
 */
package com.zoho.scheduler;

import com.zoho.scheduler.metrics.GlobalStats;
import com.zoho.scheduler.metrics.RepetitionStats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CachedRepetitionConfigImpl extends RepetitionConfigImpl {
    public CachedRepetitionConfigImpl() throws Exception
    {

    }

    @Override
    public void addPeriodic(List<PeriodicRepetition> prLst) throws Exception {
        // The counters are bumped before the parent call, so an add that throws is still counted.
        TableNameHandler.getTaskEngineMetrics().getRepetitionStats().inc(RepetitionStats.addPeriodic);
        JobService.globalMetrics.inc(GlobalStats.repetitionAdded);
        super.addPeriodic(prLst);
    }

    @Override
    public void addCalendar(List<CalendarRepetition> crLst) throws Exception {
        TableNameHandler.getTaskEngineMetrics().getRepetitionStats().inc(RepetitionStats.addCalendar);
        JobService.globalMetrics.inc(GlobalStats.repetitionAdded);
        super.addCalendar(crLst);
    }

    private QueueDataCache getCache() throws Exception {
        return TableNameHandler.getDataCache();
    }

    private String getKey(Repetition rep) throws Exception {
        return this.getKey(rep.getRepetitionName(),rep.getUserID(),rep.getSchemaID());

    }

    /**
     * For example, name "daily", user 5 and schema 7 give "daily;5;7".
     */
    private String getKey(String repetitionName, long userID, long schemaID) {
        return repetitionName+";"+userID+";"+schemaID;
    }

    /**
     * Shared repetitions use zero for both user and schema, so "daily" gives "daily;0;0".
     */
    private String getCommonRepetitionKey(String repetitionName) {
        return repetitionName+";"+0+";"+0;
    }

    @Override
    public void updatePeriodic(PeriodicRepetition p) throws Exception {
        // The parent update runs first, so the entry is only evicted once storage holds the new
        // values; if it throws, the cached copy stays and nothing is counted.
        super.updatePeriodic(p);
        TableNameHandler.getTaskEngineMetrics().getRepetitionStats().inc(RepetitionStats.updatePeriodic);
        JobService.globalMetrics.inc(GlobalStats.repetitionUpdated);
        // Shared repetitions are cached under the zero key, so that is the entry to evict.
        if(p.getIsCommon())
        {
            this.getCache().schedule_name_object_cache.remove(getCommonRepetitionKey(p.getRepetitionName()));
        }
        else
        {
            this.getCache().schedule_name_object_cache.remove(getKey(p));
        }
    }

    @Override
    public void updateCalendar(CalendarRepetition c) throws Exception {
        super.updateCalendar(c);
        TableNameHandler.getTaskEngineMetrics().getRepetitionStats().inc(RepetitionStats.updateCalendar);
        JobService.globalMetrics.inc(GlobalStats.repetitionUpdated);
        if(c.getIsCommon())
        {
            this.getCache().schedule_name_object_cache.remove(getCommonRepetitionKey(c.getRepetitionName()));
        }
        else
        {
            this.getCache().schedule_name_object_cache.remove(getKey(c));
        }
    }

    @Override
    public PeriodicRepetition getUpdatedPeriodic(PeriodicRepetition p) throws Exception {
        // The eviction forces the following getPeriodic to miss the cache, reload from the parent
        // and cache the fresh copy.
        this.getCache().schedule_name_object_cache.remove(getKey(p));
        return this.getPeriodic(p.getRepetitionName(), p.getUserID(), p.getSchemaID());
    }

    @Override
    public CalendarRepetition getUpdatedCalendar(CalendarRepetition c) throws Exception {
        this.getCache().schedule_name_object_cache.remove(getKey(c));
        return this.getCalendar(c.getRepetitionName(), c.getUserID(), c.getSchemaID());
    }

    @Override
    public void deleteSchedule(String scheduleName, long userID, long schemaID) throws Exception
    {
        // A single name is wrapped in a list so counting and eviction follow the same path as bulk
        // deletes.
        List<String> scLst = new ArrayList<String>();
        scLst.add(scheduleName);
        this.deleteSchedule(scLst, userID, schemaID);
    }

    @Override
    public void deleteSchedule(List<String> scLst, long userID, long schemaID) throws Exception {
        // Rows go first, then each name is counted once and its key evicted; an empty list
        // deletes, counts and evicts nothing.
        super.deleteSchedule(scLst, userID, schemaID);
        Iterator<String> scheduleName = scLst.iterator();
        while(scheduleName.hasNext())
        {
            TableNameHandler.getTaskEngineMetrics().getRepetitionStats().inc(RepetitionStats.deleteRepetition);
            this.getCache().schedule_name_object_cache.remove(getKey(scheduleName.next(), userID, schemaID));
        }
    }

    @Override
    public PeriodicRepetition getPeriodic(String scheduleName, long userID, long schemaID) throws Exception {
        TableNameHandler.getTaskEngineMetrics().getRepetitionStats().inc(RepetitionStats.getPeriodic);
        return (PeriodicRepetition) this.getRepetition(scheduleName, userID, schemaID);
    }

    @Override
    public CalendarRepetition getCalendar(String scheduleName, long userID, long schemaID) throws Exception {
        TableNameHandler.getTaskEngineMetrics().getRepetitionStats().inc(RepetitionStats.getCalendar);
        return (CalendarRepetition) this.getRepetition(scheduleName, userID, schemaID);
    }

    @Override
    public Repetition getRepetition(String scheduleName, long userID, long schemaID) throws  Exception
    {
        // Lookup order for "daily", 5, 7: "daily;5;7", then "daily;0;0", then the parent store.
        Repetition rep = this.getCache().schedule_name_object_cache.get(getKey(scheduleName, userID, schemaID));
        if(rep == null)
        {
            rep = this.getCache().schedule_name_object_cache.get(getCommonRepetitionKey(scheduleName));
            if(rep == null)
            {
                rep = super.getRepetition(scheduleName, userID, schemaID);
                // The key is built from the loaded object's own fields, not from the arguments, so
                // a shared repetition returned by the parent is cached under its zero key.
                this.getCache().schedule_name_object_cache.put(getKey(rep), rep);
            }

        }
        TableNameHandler.getTaskEngineMetrics().getRepetitionStats().inc(RepetitionStats.getRepetition);
        return rep;
    }

    @Override
    public Repetition getRepetition(Long scheduleID) throws Exception
    {
        Repetition rep = null;
        // Two levels: the ID maps to a name key, and the key maps to the object.
        String key = this.getCache().schedule_id_name_cache.get(scheduleID);
        if(key == null) {
            rep = super.getRepetition(scheduleID);
            // On an ID miss only the ID-to-key link is stored here; the object itself is loaded
            // from the parent.
            this.getCache().schedule_id_name_cache.put(scheduleID, getKey(rep));
        }
        else {
            rep = this.getCache().schedule_name_object_cache.get(key);
            if(rep == null) {
                // The key is known but its object was evicted, so it is reloaded by ID and put
                // back under the same key.
                rep = super.getRepetition(scheduleID);
                this.getCache().schedule_name_object_cache.put(key, rep);
            }
        }
        return rep;
    }

    @Override
    public String getScheduleName(Long scheduleID) throws Exception
    {
        String schName = null;
        String key = this.getCache().schedule_id_name_cache.get(scheduleID);
        if(key == null) {
            Repetition rep = super.getRepetition(scheduleID);
            this.getCache().schedule_id_name_cache.put(scheduleID, getKey(rep));
            schName = rep.getRepetitionName();
        }
        else {
            String [] splitString = key.split(";");
            // The name is the first ";" field of the key, e.g. "daily;5;7" gives "daily".
            schName = splitString[0];
        }
        return schName;
    }

    @Override
    public void updateNewSchemaIDForRepetitions(Long oldSchemaID, Long newSchemaID) throws Exception
    {
        // Entries cached under the old schema id are evicted, so the next read loads the moved rows.
        super.updateNewSchemaIDForRepetitions(oldSchemaID, newSchemaID);
        // With old schema 7 the suffix ";7" matches "x;5;7" but not "x;5;17", because the
        // separator must come right before the ID.
        this.removeKeysEndingWith(";" + oldSchemaID);
    }

    @Override
    public void updateNewSchemaIDForAccount(Long userID, Long oldSchemaID, Long newSchemaID) throws Exception
    {
        super.updateNewSchemaIDForAccount(userID, oldSchemaID, newSchemaID);
        // The user is part of the suffix, so only that user's entries under the old schema are
        // evicted, e.g. ";5;7".
        this.removeKeysEndingWith(";" + userID + ";" + oldSchemaID);
    }

    @Override
    public void updateSchemaIDForUser(Long userID, Long oldSchemaID, Long newSchemaID) throws Exception
    {
        super.updateSchemaIDForUser(userID, oldSchemaID, newSchemaID);
        this.removeKeysEndingWith(";" + userID + ";" + oldSchemaID);
    }

    /**
     * removeIf on the keySet and values views removes the whole matching entries from the
     * underlying maps.
     */
    private void removeKeysEndingWith(String keyEnd) throws Exception
    {
        // Keys end in ";userID;schemaID", in both the object cache and the id-to-key cache.
        this.getCache().schedule_name_object_cache.map.keySet().removeIf(key -> key.endsWith(keyEnd));
        // Dropping these ID links makes later lookups by ID go back to the parent store.
        this.getCache().schedule_id_name_cache.map.values().removeIf(key -> key.endsWith(keyEnd));
    }
}
