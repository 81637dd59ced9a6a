package com.adventnet.sas.grid.actions;

import com.zoho.sas.util.GridUtil;
import com.zoho.sas.util.ZacUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Grid admin operations: the request parameter "action" is an action code of ZacUtil; the GridUtil
 * handler it names is called with the request parameters and its result is the response body.
 * Mapped behind ZacApiFilter, which checks the request signature.
 */
public class GridAction extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(GridAction.class.getName());

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String action = req.getParameter("action");
		String methodName = action == null ? null : ZacUtil.getMethodName(action);
		if (methodName == null) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action");
			return;
		}
		LOGGER.log(Level.INFO, "Grid action {0} -> GridUtil.{1}", new Object[]{action, methodName});
		Object result;
		try {
			Method m = GridUtil.class.getMethod(methodName, Map.class);
			result = m.invoke(null, req.getParameterMap());
		} catch (InvocationTargetException e) {
			LOGGER.log(Level.SEVERE, "Grid action " + action + " failed", e.getCause());
			throw new ServletException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		res.setContentType("text/plain;charset=UTF-8");
		if (result != null) {
			res.getWriter().write(result.toString());
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}
}
