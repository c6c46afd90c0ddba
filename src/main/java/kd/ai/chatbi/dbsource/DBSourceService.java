package kd.ai.chatbi.dbsource;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.db.datasource.CbiDBConfigHelper;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DBSourceService {

  private static final Log logger = LogFactory.getLog(DBSourceService.class);

  /**
   * Register a database source
   *
   * @param dataEntity Database source configuration information
   * @return Whether the registration was successful
   */
  public boolean registerDbSource(DynamicObject dataEntity) {
    // Failures are logged and reported as false, not thrown. The config is built here only for the
    // log line, and stays null if building itself fails.
    DBConfig dbConfig = null;
    try {
      dbConfig = buildDbconfig(dataEntity);
      doRegisterDbSource(dataEntity);
      return true;
    } catch (Exception e) {
      logger.error("register db source error,dbconfig : {}", dbConfig, e);
      return false;
    }
  }

  /**
   * Perform database source registration operation
   *
   * @param dataEntity Database source configuration information
   */
  public void doRegisterDbSource(DynamicObject dataEntity) throws Exception {
    DBConfig dbConfig = buildDbconfig(dataEntity);
    // Destroy comes before register so the new settings replace any source already under this key.
    // A key without the cbi_ext_ prefix is skipped here and then rejected by register.
    DBRoute register;
    synchronized (DBSourceRegisterHelper.class) {
      DBSourceRegisterHelper.destoryDataSource(dbConfig.getRouteKey());
      register = DBSourceRegisterHelper.register(dbConfig);
    }
    String dbName = DB.getDatabaseName(register);
    // A null or empty database name after registration counts as a failed registration.
    if (dbName == null || dbName.isEmpty()) {
      throw new RuntimeException("DB name is empty after registration");
    }
  }

  /**
   * Destruct the database sources with the specified keys.
   *
   * @param routeKey Unique identifiers of the database sources
   */
  public void destoryDataSource(List<String> routeKey) {
    // A null or empty list does nothing. Null entries and keys without the cbi_ext_ prefix are
    // skipped, matching permissionCheck.
    if (routeKey == null || routeKey.isEmpty()) {
      return;
    }
    routeKey.forEach(key -> {
      if (key != null && key.startsWith("cbi_ext_")) {
        DBSourceRegisterHelper.destoryDataSource(key);
      }
    });
  }

  /**
   * Build database configuration information based on data entity
   *
   * @param dataEntity Database source configuration information
   */
  private DBConfig buildDbconfig(DynamicObject dataEntity) {
    return new DBConfig(dataEntity.getString("number"),
        formatDataTyp(dataEntity.getString("dbtype")), dataEntity.getString("ip"),
        dataEntity.getInt("port"), dataEntity.getString("dbname"),
        dataEntity.getString("username"), dataEntity.getString("pwd"), null);
  }

  /**
   * Format the database type according to the database type string
   *
   * @param dbtype Database type string
   * @return Database type[enum]
   */
  private DBType formatDataTyp(String dbtype) {
    // dbtype must be a numeric string that matches some DBType.getValue(). A non-numeric value
    // throws NumberFormatException, and a number with no match throws KDBizException.
    for (DBType type : DBType.values()) {
      if (type.getValue() == Integer.parseInt(dbtype)) {
        return type;
      }
    }
    throw new KDBizException("Unsupported database types，type ： " + dbtype);
  }

  /**
   * Get the table list for the specified route key
   *
   * @param routeKey Route key
   * @return Table list
   */
  public List<String> getTables(String routeKey) {
    return DB.getTables(DBRoute.of(routeKey));
  }

  /**
   * Get the field information for the specified route key and table name
   *
   * @param routeKey  Route key
   * @param tableName Table name
   * @return Field information list
   */
  public List<FieldInfo> getFieldInfo(String routeKey, String tableName) {
    return DB.getFieldInfo(DBRoute.of(routeKey), tableName);
  }

  public String checkSameDataSource(DynamicObject dataEntity) {
    DBConfig dbConfig = buildDbconfig(dataEntity);
    return CbiDBConfigHelper.checkSameDataSource(dbConfig);
  }
}
