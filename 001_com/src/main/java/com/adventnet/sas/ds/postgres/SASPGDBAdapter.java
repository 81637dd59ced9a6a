package com.adventnet.sas.ds.postgres;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;

/**
 * The grid's Postgres adapter: a dataspace database is a Postgres schema of the cluster's
 * database, reached through the search path.
 */
public class SASPGDBAdapter extends PostgresDBAdapter {
}
