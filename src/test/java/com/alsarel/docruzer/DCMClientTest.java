/*
 * Tests DCMClient against DCMServerStub, which runs on a daemon thread on a loopback port the
 * system picks, so no real server is needed. StartStub runs once before all tests and stores that
 * port in m_port, and Connected uses it to build a fresh client for each test. The expected values
 * follow the stub's replies: PONG for ping, the statement echoed back for exec, and words split at
 * ASCII white space and punctuation for keyword extraction.
 */
package com.alsarel.docruzer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.net.ServerSocket;

import stubs.DCMServerStub;

class DCMClientTest
{
	static int m_port;

	@BeforeAll
	static void StartStub() throws Exception {
		// Port 0 lets the system choose a free port, and GetPort then reports the port actually
		// bound.
		DCMServerStub stub = new DCMServerStub(0);
		m_port = stub.GetPort();
		Thread thread = new Thread(stub);
		// Daemon, so the stub's endless accept loop does not keep the JVM running after the tests
		// end.
		thread.setDaemon(true);
		thread.start();
	}

	static DCMClient Connected() {
		DCMClient client = new DCMClient();
		client.SetDocruzer("localhost", m_port, "");
		return client;
	}

	@Test
	void callBeforeSetDocruzerFails() throws Exception {
		DCMClient client = new DCMClient();
		assertEquals(-1, client.Ping());
		assertEquals("Ping: SetDocruzer first", client.GetMessage());
	}

	@Test
	void ping() throws Exception {
		DCMClient client = Connected();
		assertEquals(0, client.Ping());
		assertEquals("PONG", client.GetLastExecResult_output());
	}

	@Test
	void execAndItsStatus() throws Exception {
		DCMClient client = Connected();
		assertEquals(0, client.ExecKqlCommand("select * from docs", "", "", 2, 10));
		int exec_no = client.GetLastExecResult_exec_no();
		// The stub numbers executions from 1 upward across all tests and always reports f_eop 1
		// (one page only).
		assertTrue(exec_no > 0);
		assertEquals(1, client.GetLastExecResult_f_eop());
		assertTrue(client.GetLastExecResult_output().endsWith("select * from docs (page_no=2, page_size=10)"));

		assertEquals(0, client.GetLastExecStatus_status(exec_no));
		assertEquals("OK", client.GetLastExecStatus_desc(exec_no));
		// exec_no + 1000 lies past any number the stub has given out, as long as fewer than 1000
		// statements have run, so the stub answers with an error status and the test expects -1
		// and no description.
		assertEquals(-1, client.GetLastExecStatus_status(exec_no + 1000));
		assertNull(client.GetLastExecStatus_desc(exec_no + 1000));

		// An empty statement makes the stub reply with status -1 and the text "empty statement";
		// the test expects the client to return -5 and prefix the method name.
		assertEquals(-5, client.ExecKqlCommand("", "", "", 1, 10));
		assertEquals("ExecKqlCommand: empty statement", client.GetMessage());
	}

	@Test
	void extractKeywordInOrder() throws Exception {
		DCMClient client = Connected();
		// With 0 the words come back in text order, repeats kept and the comma and period dropped.
		assertEquals(0, client.ExtractKeyword("search engine, client engine.", 0, 0, 0));
		assertArrayEquals(new String[] { "search", "engine", "client", "engine" }, client.ExtractKeyword_list());
	}

	@Test
	void extractKeywordUniqueSorted() throws Exception {
		DCMClient client = Connected();
		// The stub ignores this argument and always replies in text order with repeats, so this
		// checks that the client itself drops duplicates and sorts when it is 1: the 20 letters
		// hold 14 distinct ones.
		assertEquals(0, client.ExtractKeyword("m c q a m x b q k z c d y a e m f w b g", 1, 0, 0));
		String[] expected = { "a", "b", "c", "d", "e", "f", "g", "k", "m", "q", "w", "x", "y", "z" };
		assertEquals(expected.length, client.ExtractKeyword_count());
		for (int i = 0 ; i < expected.length ; i ++)
			assertEquals(expected[i], client.ExtractKeyword_list()[i]);
	}

	@Test
	void extractKeywordKeepsEncoding() throws Exception {
		DCMClient client = Connected();
		// The stub splits only at ASCII bytes and copies all other bytes unchanged, so the Korean
		// words come back intact only if the client encodes the request and decodes the reply with
		// the same EUC-KR charset.
		client.SetCharacterEncoding("EUC-KR");
		assertEquals(0, client.ExtractKeyword("검색 엔진, 문서.", 0, 0, 0));
		assertArrayEquals(new String[] { "검색", "엔진", "문서" }, client.ExtractKeyword_list());
	}

	@Test
	void reload() throws Exception {
		assertEquals(0, Connected().Reload(""));
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void silentServerTimesOut() throws Exception {
		// This socket is never accepted from, so the connection is made through the backlog but no
		// reply ever comes; the 10-second limit stops the test if the client waits forever.
		try (ServerSocket silent = new ServerSocket(0)) {
			DCMClient client = new DCMClient();
			client.SetDocruzer("localhost", silent.getLocalPort(), "");
			// A negative timeout is expected to be rejected with -1 and 1 to be accepted, after
			// which Ping is expected to fail with -5 while waiting for the reply's first 8 bytes.
			assertEquals(-1, client.SetTimeOut(-1));
			assertEquals(0, client.SetTimeOut(1));
			assertEquals(-5, client.Ping());
			assertEquals("Ping: cannot receive 8-byte size information", client.GetMessage());
		}
	}
}
