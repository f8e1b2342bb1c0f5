/*
 * MyBatis mapper whose methods each return an int; the @Param names cond, joinTables, table and
 * map are what the mapped SQL uses, and groupEmpByJob passes its map unnamed.
 */
package cn.ps1.soar.dao;

import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FlowDao {

    int getActionIdx(@Param("cond") String cond);

    int skipParallelNodes(@Param("joinTables") String joinTables, @Param("map") Map<String, Object> map);

    int incrApproveIdx(@Param("table") String table, @Param("map") Map<String, Object> map);

    int groupEmpByJob(Map<String, Object> queryParame);
}
