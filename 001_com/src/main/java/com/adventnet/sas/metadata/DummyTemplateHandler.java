package com.adventnet.sas.metadata;

import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;

import java.util.Collections;
import java.util.List;

/**
 * Template handler of the data dictionaries outside the grid's modules: they have no template
 * table instances, and none are made.
 */
public class DummyTemplateHandler implements TemplateMetaHandler {

	@Override
	public List<String> getTemplateTableInstances(String templateTableName) {
		return Collections.emptyList();
	}

	@Override
	public void addTemplateInstance(String templateTableName, Object instanceId) {
	}

	@Override
	public boolean removeTemplateInstance(String templateTableName, Object instanceId) {
		return false;
	}
}
