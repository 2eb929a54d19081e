package com.lanlevio.db.dao;

import java.util.List;

import org.mybatis.spring.SqlSessionTemplate;

/**
 * Stand-in for the platform's DAO base: the selects are handed on to the MyBatis session template.
 */
public abstract class BaseDao {

	protected SqlSessionTemplate sqlSessionTemplate;

	protected void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	public <T> T selectOne(String statement, Object parameter) {
		return sqlSessionTemplate.selectOne(statement, parameter);
	}

	public <E> List<E> selectList(String statement) {
		return sqlSessionTemplate.selectList(statement);
	}

}
