/* Stand-in for the vendor platform's data localization model: which tables hold the translations of a table's values (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata.datalocalization;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.DataTable;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.DataTableInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * The model in the metadata: a localized table and its detail (translation) table both carry
 * the attribute LocalizationModel=DETAIL_TABLES. A column of the localized table refers to its
 * detail table through a ForeignKey (KeyedColumns: the column; PartnerUniqueKey: the detail
 * table's unique key). In the detail table the unique key's first column is the key column, the
 * column named by the table attribute LocaleColumn holds the locale, the other columns the
 * translated values.
 */
public class DataLocalizationModel {
	public enum Type {
		DETAIL_TABLES
	}

	/** The model type of the table, or null when it is not localized. */
	public Type getModelType(DataTableInterface table) throws ServiceException, RemoteException {
		String model = table.getRepositoryEntity().attribute("LocalizationModel");
		if (model == null || model.isEmpty()) {
			return null;
		}
		try {
			return Type.valueOf(model);
		} catch (IllegalArgumentException e) {
			throw new InvalidModelOperationException("Unknown localization model " + model + " of table " + table.getName());
		}
	}

	/** The detail table holding the translations of the column's values, or null. */
	public DataTableInterface getDetailTable(ColumnInterface column) throws ServiceException, RemoteException {
		DataTableInterface table = column.getTable();
		if (table == null) {
			return null;
		}
		for (Object fk : table.getRepositoryEntity().association("ForeignKeys")) {
			if (((CMetadata) fk).association("KeyedColumns").contains(column.getRepositoryEntity())) {
				CMetadata uniqueKey = (CMetadata) ((CMetadata) fk).association("PartnerUniqueKey").first();
				CMetadata detail = uniqueKey == null ? null : (CMetadata) uniqueKey.association("Table").first();
				if (detail != null) {
					return (DataTableInterface) smart(column.getRepository(), detail);
				}
			}
		}
		return null;
	}

	public ColumnInterface getKeyColumn(DataTableInterface detailTable) throws ServiceException, RemoteException {
		CMetadata uniqueKey = (CMetadata) detailTable.getRepositoryEntity().association("UniqueKeys").first();
		CMetadata column = uniqueKey == null ? null : (CMetadata) uniqueKey.association("KeyedColumns").first();
		if (column == null) {
			throw new InvalidModelOperationException("The detail table " + detailTable.getName() + " has no unique key");
		}
		return (ColumnInterface) smart(detailTable.getRepository(), column);
	}

	public ColumnInterface getLocaleColumn(DataTableInterface detailTable) throws ServiceException, RemoteException {
		String name = detailTable.getRepositoryEntity().attribute("LocaleColumn");
		for (Object column : ((DataTable) detailTable.getRepositoryEntity()).association("Columns")) {
			if (((CMetadata) column).getName().equals(name)) {
				return (ColumnInterface) smart(detailTable.getRepository(), (CMetadata) column);
			}
		}
		throw new InvalidModelOperationException("The detail table " + detailTable.getName() + " has no locale column " + name);
	}

	/** The columns of the detail table other than the key and the locale column. */
	public List<ColumnInterface> getValueColumns(DataTableInterface detailTable) throws ServiceException, RemoteException {
		CMetadata key = getKeyColumn(detailTable).getRepositoryEntity();
		CMetadata locale = getLocaleColumn(detailTable).getRepositoryEntity();
		List<ColumnInterface> values = new ArrayList<ColumnInterface>();
		for (Object column : detailTable.getRepositoryEntity().association("Columns")) {
			if (column != key && column != locale) {
				values.add((ColumnInterface) smart(detailTable.getRepository(), (CMetadata) column));
			}
		}
		return values;
	}

	private static MetadataInterface smart(RepositoryInterface repository, CMetadata object) throws ServiceException, RemoteException {
		if (!(repository instanceof OMIRepositoryInterface)) {
			throw new InvalidModelOperationException("The object " + object.getName() + " is not connected to a repository");
		}
		return ((OMIRepositoryInterface) repository).factoryProcess(object);
	}
}
