/*
 * Query executer whose result is produced as a re-creatable IWSDataSource.
 */
package com.brirenex.webservice.data.query;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

public interface IWSQueryExecuterWrapper extends JRQueryExecuter {

	IWSDataSource createDatasource() throws JRException;

}
