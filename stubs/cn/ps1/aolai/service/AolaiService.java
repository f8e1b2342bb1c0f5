/*
 * Turns where-maps into parameterized SQL run through one JdbcTemplate, with each row answered as
 * column-label-to-text. select builds the FROM and LEFT JOIN clauses, then where adds a term for
 * each key that is a known column, a column followed by an operator, a parenthesised expression or
 * a {} template; keys of any other form are dropped silently. Known columns are read from
 * information_schema once and cached under upper-cased table names, so a table created after the
 * first query is not seen. No method here reads the base, alias, more or i18n arguments, and
 * findOne answers a failed("notExist") map instead of a row when nothing matches.
 */
package cn.ps1.aolai.service;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the framework's data service: builds SQL from where-maps over the tables of the
 * one DataSource, always binding values as parameters, and answers rows as column-to-text maps.
 * Column names are unique across tables, and the real columns are read from the database.
 */
@Service
public class AolaiService {

	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private UtilsService utils;

	private Map<String, Set<String>> columns;

	private static final RowMapper<Map<String, String>> ROW = (rs, i) -> {
		ResultSetMetaData meta = rs.getMetaData();
		Map<String, String> row = new LinkedHashMap<>();
		for (int c = 1; c <= meta.getColumnCount(); c++) {
			row.put(meta.getColumnLabel(c), rs.getString(c));
		}
		return row;
	};

	/** The SQL text of a statement and its bound values. */
	private static class Sql {
		private final StringBuilder text = new StringBuilder();
		private final List<Object> args = new ArrayList<>();
	}

	private synchronized Set<String> columnsOf(String table) {
		if (columns == null) {
			columns = new HashMap<>();
			jdbc.query("SELECT TABLE_NAME, COLUMN_NAME FROM information_schema.COLUMNS"
					+ " WHERE TABLE_SCHEMA = DATABASE() ORDER BY ORDINAL_POSITION",
					rs -> {
						columns.computeIfAbsent(rs.getString(1).toUpperCase(),
								k -> new LinkedHashSet<>()).add(rs.getString(2));
					});
		}
		return columns.getOrDefault(table.toUpperCase(), new LinkedHashSet<>());
	}

	private Set<String> columnsOf(Collection<String> tables) {
		Set<String> set = new LinkedHashSet<>();
		for (String table : tables) {
			set.addAll(columnsOf(table));
		}
		return set;
	}

	/* queries */

	public List<Map<String, String>> findAll(Map<String, ?> where, Map<String, String> order,
			String[] args) {
		return findAll(args[0], single(args[1]), args[2], where, order);
	}

	public List<Map<String, String>> findAll(String base, Map<String, Map<String, String>> tables,
			String alias, Map<String, ?> where, Map<String, String> order) {
		Sql sql = select("*", tables, where);
		orderBy(sql, order, columnsOf(tables.keySet()));
		return query(sql);
	}

	public List<Map<String, String>> findAll(String base, Map<String, Map<String, String>> tables,
			String alias, Map<String, ?> where, Map<String, String> order, String more) {
		return findAll(base, tables, alias, where, order);
	}

	public List<Map<String, String>> findList(String table, String alias, Map<String, ?> where) {
		return findAll(null, single(table), alias, where, null);
	}

	/** One page, pageNo (from 1) and pageSize (default limit) from the where-map. */
	public Map<String, Object> queryList(String base, Map<String, Map<String, String>> tables,
			String alias, Map<String, ?> where, Map<String, String> order, int limit) {
		int size = number(where.get("pageSize"), limit);
		int page = Math.max(1, number(where.get("pageNo"), 1));
		Sql sql = select("COUNT(*)", tables, where);
		Map<String, Object> result = new HashMap<>();
		result.put("total", jdbc.queryForObject(sql.text.toString(), Long.class, sql.args.toArray()));
		sql = select("*", tables, where);
		orderBy(sql, order, columnsOf(tables.keySet()));
		sql.text.append(" LIMIT ? OFFSET ?");
		sql.args.add(size);
		sql.args.add((page - 1) * size);
		result.put("items", query(sql));
		return result;
	}

	public Map<String, Object> queryList(String base, Map<String, Map<String, String>> tables,
			String alias, Map<String, ?> where, Map<String, String> order, String more, int limit) {
		return queryList(base, tables, alias, where, order, limit);
	}

	public Map<String, String> findOne(String base, String table, Map<String, ?> where,
			String alias) {
		List<Map<String, String>> list = findAll(base, single(table), alias, where, null);
		return list.isEmpty() ? utils.failed("notExist") : list.get(0);
	}

	public Map<String, String> findOne(String base, String table, Map<String, ?> where) {
		return findOne(base, table, where, null);
	}

	public Map<String, String> findOne(String table, Map<String, ?> where) {
		return findOne(null, table, where, null);
	}

	public boolean exists(String base, String table, Map<String, ?> where) {
		return count(base, table, where) > 0;
	}

	public boolean exists(String table, Map<String, ?> where) {
		return exists(null, table, where);
	}

	public int count(String base, String table, Map<String, ?> where) {
		Sql sql = select("COUNT(*)", single(table), where);
		return jdbc.queryForObject(sql.text.toString(), Integer.class, sql.args.toArray());
	}

	/** Rows of the keys, each with its count as CNT. */
	public List<Map<String, String>> groupCount(String base, String table, String[] keys,
			Map<String, ?> where) {
		String cols = String.join(", ", keys);
		Sql sql = select(cols + ", COUNT(*) AS CNT", single(table), where);
		sql.text.append(" GROUP BY ").append(cols);
		return query(sql);
	}

	/** The largest numeric value of col among matching rows, plus 1 (1 when none). */
	public int getMaxCode(String base, String table, String col, Map<String, ?> where) {
		Sql sql = select("MAX(CAST(" + col + " AS UNSIGNED))", single(table), where);
		Integer max = jdbc.queryForObject(sql.text.toString(), Integer.class, sql.args.toArray());
		return max == null ? 1 : max + 1;
	}

	/* changes */

	public Map<String, String> addRecord(String base, String table, Map<String, ?> data,
			boolean dupl) {
		Set<String> cols = columnsOf(table);
		StringJoiner names = new StringJoiner(", ");
		StringJoiner marks = new StringJoiner(", ");
		StringJoiner updates = new StringJoiner(", ");
		List<Object> args = new ArrayList<>();
		for (Map.Entry<String, ?> e : data.entrySet()) {
			if (cols.contains(e.getKey()) && e.getValue() != null) {
				names.add(e.getKey());
				marks.add("?");
				updates.add(e.getKey() + " = VALUES(" + e.getKey() + ")");
				args.add(value(e.getValue()));
			}
		}
		String sql = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
		if (dupl) {
			sql += " ON DUPLICATE KEY UPDATE " + updates;
		}
		jdbc.update(sql, args.toArray());
		return utils.success();
	}

	public Map<String, String> addRecord(String base, String table, Map<String, ?> data) {
		return addRecord(base, table, data, false);
	}

	public Map<String, String> addRecord(String table, Map<String, ?> data, boolean dupl) {
		return addRecord(null, table, data, dupl);
	}

	public Map<String, String> addRecord(String table, Map<String, ?> data) {
		return addRecord(null, table, data, false);
	}

	public Map<String, String> batchAdd(String base, String table,
			List<Map<String, Object>> items, Object i18n, boolean dupl) {
		for (Map<String, Object> item : items) {
			addRecord(base, table, item, dupl);
		}
		return utils.success();
	}

	public Map<String, String> update(String base, String table, Map<String, ?> fields,
			Map<String, ?> where) {
		Set<String> cols = columnsOf(table);
		Sql sql = new Sql();
		StringJoiner sets = new StringJoiner(", ");
		for (Map.Entry<String, ?> e : fields.entrySet()) {
			if (cols.contains(e.getKey())) {
				sets.add(e.getKey() + " = ?");
				sql.args.add(value(e.getValue()));
			}
		}
		if (sets.length() == 0) {
			return utils.invalidParams();
		}
		sql.text.append("UPDATE ").append(table).append(" SET ").append(sets);
		where(sql, where, cols);
		return jdbc.update(sql.text.toString(), sql.args.toArray()) > 0 ? utils.success()
				: utils.failed("doFailed");
	}

	public Map<String, String> update(String table, Map<String, ?> fields, Map<String, ?> where) {
		return update(null, table, fields, where);
	}

	public Map<String, String> delete(String base, String table, Map<String, ?> where) {
		Sql sql = new Sql();
		sql.text.append("DELETE FROM ").append(table);
		where(sql, where, columnsOf(table));
		return jdbc.update(sql.text.toString(), sql.args.toArray()) > 0 ? utils.success()
				: utils.failed("doFailed");
	}

	public Map<String, String> delete(String table, Map<String, ?> where) {
		return delete(null, table, where);
	}

	/**
	 * Adds a tree node: parser = {table, compCol, idCol, pidCol, leafCol, levelCol, opUidCol};
	 * the id is the parent's id plus the next sibling code in leafW digits.
	 */
	public Map<String, String> addTreeNode(Map<String, Object> params, String[] parser, int leafW) {
		String table = parser[0];
		Object comp = params.get(parser[1]);
		String prefix = utils.isNil(params.get(parser[3])) ? "" : String.valueOf(params.get(parser[3]));
		Integer max = jdbc.queryForObject("SELECT MAX(CAST(SUBSTRING(" + parser[2] + ", ?) AS UNSIGNED))"
				+ " FROM " + table + " WHERE " + parser[1] + " = ? AND " + parser[2] + " LIKE ?"
				+ " AND CHAR_LENGTH(" + parser[2] + ") = ?", Integer.class,
				prefix.length() + 1, comp, prefix + "%", prefix.length() + leafW);
		String id = utils.idCode(prefix, max == null ? 1 : max + 1, leafW);
		params.put(parser[2], id);
		params.put(parser[3], prefix.isEmpty() ? "0" : prefix);
		params.put(parser[4], "1");
		params.put(parser[5], id.length() / leafW);
		addRecord(table, params);
		if (!prefix.isEmpty()) {
			Map<String, Object> parent = new HashMap<>();
			parent.put(parser[1], comp);
			parent.put(parser[2], prefix);
			update(table, Map.of(parser[4], "0"), parent);
		}
		return utils.success(id);
	}

	/* SQL building */

	private Map<String, Map<String, String>> single(String table) {
		Map<String, Map<String, String>> tables = new LinkedHashMap<>();
		tables.put(table, null);
		return tables;
	}

	/** The table mapped to null is the main one; the others are LEFT JOINed in map order. */
	private Sql select(String what, Map<String, Map<String, String>> tables, Map<String, ?> where) {
		Set<String> cols = columnsOf(tables.keySet());
		Sql sql = new Sql();
		for (Map.Entry<String, Map<String, String>> e : tables.entrySet()) {
			if (e.getValue() == null) {
				sql.text.append("SELECT ").append(what).append(" FROM ").append(e.getKey());
			}
		}
		for (Map.Entry<String, Map<String, String>> e : tables.entrySet()) {
			if (e.getValue() == null) {
				continue;
			}
			StringJoiner on = new StringJoiner(" AND ");
			for (Map.Entry<String, String> c : e.getValue().entrySet()) {
				if (c.getValue() == null) {
					continue;
				}
				if (cols.contains(c.getValue())) {
					on.add(c.getKey() + " = " + c.getValue());
				} else {
					on.add(c.getKey() + " = ?");
					sql.args.add(c.getValue());
				}
			}
			sql.text.append(" LEFT JOIN ").append(e.getKey()).append(" ON ").append(on);
		}
		where(sql, where, cols);
		return sql;
	}

	private void where(Sql sql, Map<String, ?> where, Set<String> cols) {
		if (where == null) {
			return;
		}
		StringJoiner terms = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
		for (Map.Entry<String, ?> e : where.entrySet()) {
			String key = e.getKey();
			Object val = e.getValue();
			if (key.contains("{}")) {
				terms.add(key.replace("{}", " = ?"));
				for (Object v : items(val)) {
					sql.args.add(v);
				}
			} else if (key.contains("(") || cols.contains(key)) {
				terms.add(term(sql, key, "=", val));
			} else if (key.indexOf(' ') > 0 && cols.contains(key.substring(0, key.indexOf(' ')))) {
				String op = key.substring(key.indexOf(' ') + 1).trim();
				terms.add(term(sql, key.substring(0, key.indexOf(' ')), op, val));
			}
		}
		sql.text.append(terms);
	}

	private String term(Sql sql, String col, String op, Object val) {
		if (val == null) {
			return col + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
		}
		boolean many = val instanceof Collection || val.getClass().isArray();
		if ("in".equalsIgnoreCase(op) || "=".equals(op) && many) {
			List<Object> list = items(val);
			if (list.isEmpty()) {
				return "1 = 0";
			}
			StringJoiner marks = new StringJoiner(", ", col + " IN (", ")");
			for (Object v : list) {
				marks.add("?");
				sql.args.add(v);
			}
			return marks.toString();
		}
		sql.args.add(value(val));
		return col + " " + op + " ?";
	}

	private List<Object> items(Object val) {
		List<Object> list = new ArrayList<>();
		if (val instanceof Collection) {
			list.addAll((Collection<?>) val);
		} else if (val != null && val.getClass().isArray()) {
			for (Object v : (Object[]) val) {
				list.add(v);
			}
		} else {
			list.add(val);
		}
		return list;
	}

	private void orderBy(Sql sql, Map<String, String> order, Set<String> cols) {
		StringJoiner by = new StringJoiner(", ", " ORDER BY ", "").setEmptyValue("");
		if (order != null) {
			for (Map.Entry<String, String> e : order.entrySet()) {
				if (cols.contains(e.getKey())) {
					by.add(e.getKey() + ("DESC".equalsIgnoreCase(e.getValue()) ? " DESC" : " ASC"));
				}
			}
		}
		sql.text.append(by);
	}

	private Object value(Object val) {
		return val instanceof Map || val instanceof Collection ? utils.obj2Str(val) : val;
	}

	private int number(Object val, int def) {
		return utils.isNumeric(val == null ? null : String.valueOf(val))
				? Integer.parseInt(String.valueOf(val)) : def;
	}

	private List<Map<String, String>> query(Sql sql) {
		return jdbc.query(sql.text.toString(), ROW, sql.args.toArray());
	}
}
