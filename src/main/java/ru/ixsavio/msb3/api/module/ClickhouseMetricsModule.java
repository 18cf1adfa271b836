/*
 * Holds one shared Sql2o connection factory for ClickHouse metrics. The first init call creates
 * it, later calls are ignored, and the static getter returns null until then.
 */
package ru.ixsavio.msb3.api.module;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.sql2o.Sql2o;

@Log4j2
public class ClickhouseMetricsModule {

    @Getter
    private static Sql2o sql2o;

    private ClickhouseMetricsModule() {}

    public static synchronized void init(String url, String username, String password) {
        if (sql2o != null) return;

        sql2o = new Sql2o(url, username, password);
        log.info("Enabled Clickhouse metrics module");
    }
}
