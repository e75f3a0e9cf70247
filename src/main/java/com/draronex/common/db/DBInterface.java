/*
 * Declares the read and write operations over the trip tables. Writes take a table name plus a
 * column-to-value map, such as the one EntitiesUtils.get builds from an entity. Reads turn
 * matching rows back into the app's model types, several of them selected by the shared trip ID.
 */
package com.draronex.common.db;

import com.peldatix.obdcore.WCBTravelModel;
import com.peldatix.obdcore.WCBTravelMonthModel;
import com.draronex.manager.PerformanData;
import com.draronex.manager.Route;
import com.draronex.manager.TravelEntity;
import com.draronex.model.Car;
import com.draronex.model.ChartInfo;
import com.draronex.model.User;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Access to the app's trip database (tables schedule, performanData, route, chartInfo, userInfo,
 * carInfo, travelNew). Rows of one trip share the trip id in _ID.
 */
public interface DBInterface {
    void insert(String tableName, Map<String, String> map);

    void delete(String tableName, String ID);

    /**
     * Removes the rows chosen by a where clause and its bindArgs, instead of by a single ID as
     * delete does.
     */
    void deleteTravel(String tableName, String where, String[] bindArgs);

    void change(String tableName, String ID, Map<String, String> map);

    List<WCBTravelMonthModel> queryTravelMonth(String tableName, String where, String[] whereValue);

    List<WCBTravelModel.RecordsDTO> queryNewTravel(String tableName, String where, String[] whereValue);

    List<TravelEntity> queryTravel(String tablename, String ID, String month);

    List<TravelEntity> queryTravelID(String tablename, String ID, String elementID);

    List<TravelEntity> queryTravel(String tablename, String ID);

    List<User> queryUser(String tablename, String userInfo);

    /**
     * Returns a CopyOnWriteArrayList, which can be iterated while another thread changes it
     * without a ConcurrentModificationException.
     */
    CopyOnWriteArrayList<Route> queryRoute(String tablename, String index);

    List<Car> queryCarInfo(String tablename, String id);

    List<PerformanData> queryPerformanData(String tablename, String ID);

    CopyOnWriteArrayList<ChartInfo> queryChartInfo(String tablename, String userId);
}
