package com.adventnet.sas.upgrade.isu;

import com.adventnet.sas.ds.postgres.SASMigPGSQLGenerator;

/**
 * The migration-mode Postgres SQL generator that in-service upgrades build their statements with.
 */
public class ISMMigPostgresSQLGenerator extends SASMigPGSQLGenerator {
}
