/*
 * Holds shared constants, at present the application's database route "phm".
 */
package kd.mmc.phm.common.consts;

import kd.bos.db.DBRoute;

/**
 * 应用的公共常量
 */
public class CommonConsts {

    /** 应用的数据库路由 */
    public static final DBRoute ROUTE_PHM = DBRoute.of("phm");

    private CommonConsts() {
    }
}
