/*
 * Stand-in for the app framework's TemplateMetaHandler (com.adventnet.db.persistence.metadata.util), which can't be had.
 */
package com.adventnet.db.persistence.metadata.util;

import java.util.List;

/** Keeps the instances of template tables (a template T has instances T_id). */
public interface TemplateMetaHandler {

	List<String> getTemplateTableInstances(String templateTableName) throws Exception;

	void addTemplateInstance(String templateTableName, Object instanceId) throws Exception;

	boolean removeTemplateInstance(String templateTableName, Object instanceId) throws Exception;
}
