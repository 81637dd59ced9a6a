/*
 * Stand-in for the app framework's Initializable (com.adventnet.mfw.bean), which can't be had.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.DataObject;

/** A bean that takes its settings (BeanProperties rows) when it is looked up the first time. */
public interface Initializable {

	void initialize(DataObject beanDO) throws Exception;
}
