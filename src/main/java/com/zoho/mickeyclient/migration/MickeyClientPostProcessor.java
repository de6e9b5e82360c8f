/*
 * Extends the IAM post-processor to add client-specific migration steps. It registers the handler
 * class for each personalization table and swaps in client-specific DO XML and data-dictionary
 * change listeners when the default listeners are configured. Install moves dynamic-column select
 * columns into per-view DynamicColumnConfiguration rows and drops the related
 * ViewConfiguration_PIDX entries before the parent install runs. Revert reads the backup data
 * dictionaries to decide whether to restore the Ember tables and the ONCLICK allowed values, and
 * whether to move dynamic columns back into query select columns. It then empties
 * ViewConfiguration_PIDX and runs the parent revert.
 */
package com.zoho.mickeyclient.migration;

import com.adventnet.client.util.DataUtils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.zoho.iam.migration.IAMPostProcessor;
import com.zoho.mickeyclient.migration.handler.ColumnConfigHandler;
import com.zoho.mickeyclient.migration.handler.ViewPersonalizationHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MickeyClientPostProcessor extends IAMPostProcessor
{
	private static final Logger OUT = Logger.getLogger(MickeyClientPostProcessor.class.getName());
	
	@Override
	protected Map<String, String> getTableLevelConfigurationHandlerMap()
	{
		// Starts from the parent's map so its entries are kept; a table name that is also a key
		// there is overridden by the put calls below.
		Map<String, String> tableVsHandlerMap = super.getTableLevelConfigurationHandlerMap();
		
		String viewPersHandlerClass = ViewPersonalizationHandler.class.getName();
		String colPersHandlerClass = ColumnConfigHandler.class.getName();
		
		// Only ACColumnConfiguration goes to the column handler; every other table registered here
		// goes to the view personalization handler.
		tableVsHandlerMap.put("ACColumnConfiguration", colPersHandlerClass);
		
		tableVsHandlerMap.put("ViewConfiguration", viewPersHandlerClass);
		tableVsHandlerMap.put("ACTableViewConfig", viewPersHandlerClass);
		tableVsHandlerMap.put("UINavigationConfig", viewPersHandlerClass);
		
		tableVsHandlerMap.put("TiledView", viewPersHandlerClass);
		tableVsHandlerMap.put("ACCVTabParentConfig", viewPersHandlerClass);
		tableVsHandlerMap.put("ACTableLayoutChildConfig", viewPersHandlerClass);
		tableVsHandlerMap.put("ACGridLayoutChildConfig", viewPersHandlerClass);
		tableVsHandlerMap.put("AdditionalViewParams", viewPersHandlerClass);
		tableVsHandlerMap.put("TemplateViewParams", viewPersHandlerClass);
		tableVsHandlerMap.put("FeatureParams", viewPersHandlerClass);
		tableVsHandlerMap.put("PdfViewConfig", viewPersHandlerClass);
		tableVsHandlerMap.put("ViewDataTableMapping", viewPersHandlerClass);
		tableVsHandlerMap.put("ACViewToGroupMapping", viewPersHandlerClass);
		tableVsHandlerMap.put("ACGridLayoutConfig", viewPersHandlerClass);
		tableVsHandlerMap.put("ChartViewConfig", viewPersHandlerClass);
		tableVsHandlerMap.put("ACTableFilterListRel", viewPersHandlerClass);
		tableVsHandlerMap.put("DynamicColumnConfiguration", viewPersHandlerClass);
		tableVsHandlerMap.put("PIIRedactConfig", viewPersHandlerClass);
		tableVsHandlerMap.put("ACFormConfig", viewPersHandlerClass);
		tableVsHandlerMap.put("ACAjaxForm", viewPersHandlerClass);
		tableVsHandlerMap.put("ACLink", viewPersHandlerClass);
		tableVsHandlerMap.put("ACAjaxFormOption", viewPersHandlerClass);
		tableVsHandlerMap.put("ACGroupByColumns", viewPersHandlerClass);
		tableVsHandlerMap.put("ACFunctionColumns", viewPersHandlerClass);
		tableVsHandlerMap.put("ACTabChildConfig", viewPersHandlerClass);
		tableVsHandlerMap.put("WebViewConfig", viewPersHandlerClass);
		

		return tableVsHandlerMap;
	}

	@Override
	public void updateDOXmls() throws Exception
	{
		// The listener is replaced only while the field still names the default listener class, so
		// any other configured listener is left unchanged.
		if (doXMLDefaultListener.equals(DefaultDOXMLChangeListener.class.getName()))
		{
			OUT.info("Setting MickeyClientDOXMLChangeListener as default DOXMLChangeListener");
			doXMLDefaultListener = MickeyClientDOXMLChangeListener.class.getName();
		}
		super.updateDOXmls();
	}
	
	@Override
	public void updateDDs() throws Exception
	{
		// As with the DO XML listener, only the default data-dictionary listener name is replaced.
		if (ddXMLDefaultListener.equals(DefaultDDChangeListener.class.getName()))
		{
			OUT.info("Setting MickeyClientDDChangeListener as default DDChangeListener");
			ddXMLDefaultListener = MickeyClientDDChangeListener.class.getName();
		}
		super.updateDDs();
	}
	
	@Override
	public void revertPatch(Properties properties) throws Exception
	{
		// Both checks inspect the backup framework data dictionary, so they describe the schema
		// being restored rather than the running one.
		if (isEmberToCsrRevertMigration())
		{
			// The ONCLICK allowed values are re-added before the dropped Ember tables are
			// recreated.
			addAllowedValues_ONCLICK();
			createDroppedEmberTablesOnRevert();
		}
		if (isViewPropertiesRevertMigration())
		{
			revertDynamicSelectColumnsFromViewSpecificToCommon();
		}
		
		// Runs on every revert, whatever the checks above returned; a null criteria deletes all
		// rows of the table.
		truncateViewConfigurationPIDXTable();
		
		super.revertPatch(properties);
	}
	
	private void truncateViewConfigurationPIDXTable() throws DataAccessException
	{
		OUT.info("Cleaning up ViewConfiguration_PIDX table");
		DataAccess.delete("ViewConfiguration_PIDX", (Criteria)null);
	}

	@Override
	public void installPatch(Properties properties) throws Exception
	{
		// Dynamic select columns are moved first, then their PIDX entries are removed, and only
		// then does the parent install run.
		moveDynamicSelectColumnsSpecificToView();
		deleteDyColConfigFromPIDXTable();
		super.installPatch(properties);
	}
	
	private void deleteDyColConfigFromPIDXTable() throws DataAccessException
	{
		OUT.info("Cleaning up ViewConfiguration_PIDX entries associated with DynamicColumnConfiguration");
		// Only PIDX rows whose TABLE_NAME is DynamicColumnConfiguration are removed; other rows
		// stay.
		Criteria criteria = new Criteria(Column.getColumn("ViewConfiguration_PIDX", "TABLE_NAME"), "DynamicColumnConfiguration", QueryConstants.EQUAL);
		DataAccess.delete("ViewConfiguration_PIDX", criteria);
	}
	
	// Moves select columns of dynamic columns into view specific DynamicColumnConfiguration rows
	private void moveDynamicSelectColumnsSpecificToView() throws Exception
	{
		// Loads every SelectTable and SelectColumn row into one DataObject; rows are added and
		// deleted in it and written back in a single update at the end.
		DataObject dob = DataAccess.get(Arrays.asList("SelectTable","SelectColumn"), (Criteria)null); 
		List<Row> deleteRows = new ArrayList<>();
		Iterator<Row> rowItr = dob.getRows("SelectColumn");
		while(rowItr.hasNext())
		{
			Row selectColumnRow = rowItr.next();
			String columnName = selectColumnRow.getString("COLUMNNAME");
			String tableAlias = selectColumnRow.getString("TABLEALIAS");
			Long queryID = selectColumnRow.getLong("QUERYID");
			// Issues one query per select column row.
			List<Long> associatedViews = getViewsContainingQuery(queryID);
			
			// Select columns whose query is not used by any view with a dynamic column
			// configuration are left untouched.
			if (associatedViews.size() == 0)
			{
				continue;
			}
			
			Criteria selectTableCrit = new Criteria(Column.getColumn("SelectTable", "QUERYID"), queryID, QueryConstants.EQUAL);
			selectTableCrit = selectTableCrit.and(new Criteria(Column.getColumn("SelectTable", "TABLEALIAS"), tableAlias, QueryConstants.EQUAL));
			Row selectTableRow = dob.getRow("SelectTable",selectTableCrit);
			String tableName = selectTableRow.getString("TABLENAME");
			
			// Names are trimmed only for the metadata lookup; the stored COLUMNNAME keeps its
			// original value.
			if(isDynamicColumn(tableName.trim(), columnName.trim()))
			{
				String colAlias = selectColumnRow.getString("COLUMNALIAS");
				// One configuration row is created per associated view. For example, a query
				// shared by two views yields two DynamicColumnConfiguration rows, while its select
				// column is removed once.
				for (Long viewNameNo : associatedViews)
				{
					Row dynamicColConfigRow = new Row("DynamicColumnConfiguration");
					dynamicColConfigRow.set("COLUMNALIAS", colAlias);
					dynamicColConfigRow.set("COLUMNNAME", columnName);
					dynamicColConfigRow.set("TABLEALIAS", tableAlias);
					dynamicColConfigRow.set("VIEWNAME", viewNameNo);
					
					// The stored dynamic column name comes from the dynamic-column SQL generator
					// for the table.
					String dcColumnName = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getDCSQLGeneratorForTable(tableName.trim()).getDCSpecificColumnName(columnName);
					dynamicColConfigRow.set("DYCOLUMNNAME", dcColumnName);
					dob.addRow(dynamicColConfigRow);
				}
				// Deletions are collected and applied after the loop so the DataObject is not
				// changed while its rows are being iterated.
				deleteRows.add(selectColumnRow);
			}
		}
		
		for (Row deleteRow : deleteRows)
		{
			dob.deleteRow(deleteRow);
		}
		DataAccess.update(dob);
	}
	
	// Moves view specific dynamic columns back into the select columns of the view's query
	private void revertDynamicSelectColumnsFromViewSpecificToCommon() throws Exception
	{
		DataObject dob = DataAccess.get("DynamicColumnConfiguration", (Criteria)null);
		// Groups the configuration rows by view number so each view's query is loaded and updated
		// once.
		Map<Long, List<Row>> viewToDyColRows = new HashMap<Long, List<Row>>();
		Iterator<Row> rowItr = dob.getRows("DynamicColumnConfiguration");
		while(rowItr.hasNext())
		{
			Row dyColRow = rowItr.next();
			Long viewNameNo = dyColRow.getLong("VIEWNAME");
			// getOrDefault returns a fresh list for a new view, so the put is needed to store it.
			List<Row> rowList = viewToDyColRows.getOrDefault(viewNameNo, new ArrayList<>());
			rowList.add(dyColRow);
			viewToDyColRows.put(viewNameNo, rowList);
		}
		for (Map.Entry<Long, List<Row>> entry : viewToDyColRows.entrySet())
		{
			Long viewNameNo = entry.getKey();
			DataObject queryDO = getCVSelectColumnDO(viewNameNo);
			// Because of the inner joins, a view with no select columns yields no rows; its
			// configuration rows are then kept rather than deleted.
			if (queryDO.containsTable("SelectColumn"))
			{
				List<Row> dyColRows = entry.getValue();
				for (Row dyColRow : dyColRows)
				{
					String columnAlias = dyColRow.getString("COLUMNALIAS");
					String tableAlias = dyColRow.getString("TABLEALIAS");
					Criteria selColCriteria = new Criteria(Column.getColumn("SelectColumn", "COLUMNALIAS"), columnAlias, QueryConstants.EQUAL);
					selColCriteria = selColCriteria.and(new Criteria(Column.getColumn("SelectColumn", "TABLEALIAS"), tableAlias, QueryConstants.EQUAL));
					// A select column with the same alias and table alias is not duplicated, but
					// the configuration row is deleted in either case.
					if (queryDO.getRow("SelectColumn", selColCriteria) == null)
					{
						Row selectColumnRow = new Row("SelectColumn");
						selectColumnRow.set("COLUMNALIAS", columnAlias);
						selectColumnRow.set("COLUMNNAME", dyColRow.getString("COLUMNNAME"));
						selectColumnRow.set("TABLEALIAS", tableAlias);
						// Appends after the highest existing index. For example, existing indexes
						// 0 to 4 give the new column index 5.
						selectColumnRow.set("COLUMNINDEX", DataUtils.getMaxIndex(queryDO, "SelectColumn", 2) + 1);
						// Takes the query ID from the first CustomViewConfiguration row of the
						// loaded view.
						selectColumnRow.set("QUERYID", ((Long) queryDO.getFirstValue("CustomViewConfiguration", "QUERYID")).longValue());
						queryDO.addRow(selectColumnRow);
					}
					dob.deleteRow(dyColRow);
				}
				// Each view's query changes are saved separately, while all configuration row
				// deletions are written once after the loop.
				DataAccess.update(queryDO);
			}
		}
		DataAccess.update(dob);
	}
	
	/**
	 * Inner-joins CustomViewConfiguration to ACTableViewConfig (CVID = CVNAME) and to SelectColumn
	 * by QUERYID, filtered on ACTableViewConfig.NAME equal to the view number. A view lacking
	 * either join partner returns an empty DataObject.
	 */
	private static DataObject getCVSelectColumnDO(long viewNameNo) throws DataAccessException 
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomViewConfiguration"));
		sq.addSelectColumn(Column.getColumn("CustomViewConfiguration", "*"));
		sq.addJoin(new Join("CustomViewConfiguration", "ACTableViewConfig", new Criteria(Column.getColumn("CustomViewConfiguration", "CVID"), Column.getColumn("ACTableViewConfig", "CVNAME"), QueryConstants.EQUAL), Join.INNER_JOIN));
		sq.addJoin(new Join("CustomViewConfiguration", "SelectColumn", new Criteria(Column.getColumn("CustomViewConfiguration", "QUERYID"), Column.getColumn("SelectColumn", "QUERYID"), QueryConstants.EQUAL), Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("SelectColumn", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewNameNo, QueryConstants.EQUAL));
		return DataAccess.get(sq);
	}
	
	/**
	 * Returns, without duplicates, the view numbers whose table config uses this query and whose
	 * column configuration list has at least one ISDYNAMIC column. The criteria on the left-joined
	 * tables drop rows where those joins found nothing, so the list is empty when no view matches.
	 */
	private List<Long> getViewsContainingQuery(long queryID) throws DataAccessException
	{
		SelectQuery viewQuery = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
		viewQuery.addJoin(new Join("ViewConfiguration", "ACTableViewConfig", new String[] {"VIEWNAME_NO"}, new String[] {"NAME"}, Join.LEFT_JOIN));
		viewQuery.addJoin(new Join("ACTableViewConfig", "CustomViewConfiguration", new String[] {"CVNAME"}, new String[] {"CVID"}, Join.LEFT_JOIN));
		viewQuery.addJoin(new Join("ACTableViewConfig", "ACColumnConfigurationList", new String[] {"COLUMNCONFIGLIST"}, new String[] {"NAME_NO"}, Join.LEFT_JOIN));
		viewQuery.addJoin(new Join("ACColumnConfigurationList", "ACColumnConfiguration", new String[] {"NAME_NO"}, new String[] {"CONFIGNAME"}, Join.LEFT_JOIN));
		Criteria queryCriteria = new Criteria(Column.getColumn("CustomViewConfiguration", "QUERYID"),queryID, QueryConstants.EQUAL);
		Criteria dynamicCriteria = new Criteria(Column.getColumn("ACColumnConfiguration", "ISDYNAMIC"),true, QueryConstants.EQUAL);
		viewQuery.setCriteria(queryCriteria.and(dynamicCriteria));
		viewQuery.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"));
		viewQuery.setDistinct(true);
		DataObject dob = DataAccess.get(viewQuery);
		List<Long> viewNumbers = new ArrayList<>();
		Iterator<Row> rowItr = dob.getRows("ViewConfiguration");
		while(rowItr.hasNext())
		{
			viewNumbers.add((Long)rowItr.next().get("VIEWNAME_NO"));
		}
		return viewNumbers;
	}
	
	private boolean isDynamicColumn(String tableName, String columnName) throws MetaDataException
	{
		// A table unknown to the metadata is treated as having no dynamic columns.
		TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(tableName);
		if(tDef != null)
		{
			ColumnDefinition cDef = tDef.getColumnDefinitionByName(columnName);
			return cDef.isDynamic();
		}
		return false;
	}
	
	/**
	 * Reads the table definitions from the backup copies of the component and framework
	 * dictionaries and recreates the five Ember tables under their modules.
	 */
	private void createDroppedEmberTablesOnRevert() throws MetaDataException, DataAccessException, SQLException, MalformedURLException, ParserConfigurationException, IOException, SAXException
	{
		DataDictionary compDD = ElementTransformer.getDataDictionary(Paths.get(UpdateManagerUtil.getBackUpDir(), "conf", "ClientComponents", "tabledd.xml").toUri().toURL());
		DataDictionary frwrkDD = ElementTransformer.getDataDictionary(Paths.get(UpdateManagerUtil.getBackUpDir(), "conf", "ClientFramework", "data-dictionary.xml").toUri().toURL());
		DataAccess.createTable("ClientComponents", compDD.getTableDefinitionByName("EmberColumnConfiguration"));
		DataAccess.createTable("ClientComponents", compDD.getTableDefinitionByName("EmberNavigationConfiguration"));
		DataAccess.createTable("ClientFramework", frwrkDD.getTableDefinitionByName("EmberUIComponent"));
		DataAccess.createTable("ClientFramework", frwrkDD.getTableDefinitionByName("EmberViewConfiguration"));
		DataAccess.createTable("ClientFramework", frwrkDD.getTableDefinitionByName("EmberMenuItem"));
	}
	
	/**
	 * Re-adds the three ONCLICK values to ENABLEROWSELECTION through an ALTER TABLE that carries
	 * the modified definition.
	 */
	private void addAllowedValues_ONCLICK() throws MetaDataException, DataAccessException, SQLException, QueryConstructionException, CloneNotSupportedException
	{
		OUT.info("Adding allowed values for 'ACTableViewConfig.ENABLEROWSELECTION' removed during install");
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName("ACTableViewConfig");
		// The column definition is cloned, and the values are added to the clone before it is
		// passed to the alter query.
		ColumnDefinition rowSelectionColDef = (ColumnDefinition)tableDef.getColumnDefinitionByName("ENABLEROWSELECTION").clone();
		AllowedValues values = rowSelectionColDef.getAllowedValues();
		values.addValue("ONCLICK_CHECKBOX");
		values.addValue("ONCLICK_RADIO");
		values.addValue("ONCLICK_NONE");
		rowSelectionColDef.setAllowedValues(values);
		AlterTableQuery aq = new AlterTableQueryImpl("ACTableViewConfig");
		aq.modifyColumn("ENABLEROWSELECTION", rowSelectionColDef);
		DataAccess.alterTable(aq);
	}
	
	/**
	 * Returns true only when the backup framework dictionary exists, defines ViewConfiguration,
	 * and that definition has no PROPERTIES column.
	 */
	private static boolean isViewPropertiesRevertMigration() throws IOException, ParserConfigurationException, SAXException
	{
		File frmwrkDDFile = Paths.get(UpdateManagerUtil.getBackUpDir(), "conf", "ClientFramework", "data-dictionary.xml").toFile();
		if(frmwrkDDFile.exists())
		{
			TableDefinition viewConfigTD = ElementTransformer.getDataDictionary(frmwrkDDFile.toURI().toURL()).getTableDefinitionByName("ViewConfiguration");
			if((viewConfigTD != null) && (viewConfigTD.getColumnDefinitionByName("PROPERTIES") == null))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true when the backup framework dictionary exists and still defines
	 * EmberViewConfiguration.
	 */
	private static boolean isEmberToCsrRevertMigration() throws IOException, ParserConfigurationException, SAXException
	{
		File frmwrkDDFile = Paths.get(UpdateManagerUtil.getBackUpDir(), "conf", "ClientFramework", "data-dictionary.xml").toFile();
		return (frmwrkDDFile.exists() && (ElementTransformer.getDataDictionary(frmwrkDDFile.toURI().toURL()).getTableDefinitionByName("EmberViewConfiguration") != null));
	}
}
