/*
 * Repository DAO that uses the inherited session template, injected with the Spring bean named
 * pstn_sqlSessionTemplate.
 */
package com.lanlevio.dao;

import com.lanlevio.db.dao.BaseDao;

import javax.annotation.Resource;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PstnDao extends BaseDao {
	
	/**
	 * Injection is by bean name, so this DAO always gets that specific template.
	 */
	@Resource(name = "pstn_sqlSessionTemplate")
	@Override
	protected void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}
	
	
}
