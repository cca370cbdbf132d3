/*
 * Client for a Docruzer server over TCP. Each request method builds one packet in memory, opens a
 * new socket, writes the packet, reads one framed reply and closes the socket. Every packet begins
 * with big-endian words for the total size, a check word equal to that size XORed with g_xor_key,
 * the request code and an extension id; replies start with the same size and check words. Results
 * are kept in fields and read back through the getters, which reflect the latest matching request.
 * SetDocruzer must be called before any request, and failures leave their text in m_msg.
 */
package com.alsarel.docruzer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class DCMClient
{
	public DCMClient() {
		// Starts with the JVM's default encoding, which ExtractKeyword uses both to encode the
		// document and to decode the reply.
		m_char_enc = System.getProperty("file.encoding");
	}

	/**
	 * Resets every result field but keeps the server address, port, encoding, timeout and m_msg.
	 */
	public void Cleanup()
	{
		ClearExecCmdResult();
		ClearExecCmdStatus();
		ClearExtractKeywordResult();
	}

	public int SetTimeOut(int timeout) {
		// A negative value is rejected and the previous timeout stays in force; zero is accepted.
		if (timeout < 0) {
			return eERR;
		}

		// Taken as seconds: socketRead multiplies it by 1000 before handing it to IOPoll.
		m_timeout = timeout;
		return eOK;
	}

	public String GetMessage() {
		return m_msg;
	}


	/*
	 * Internal Utility Functions
	 */
	private void ClearExecCmdResult() {
		// -1 means no execution number is known yet.
		m_exec_kql_cmd_exec_no = -1;
		m_exec_kql_cmd_out_buf = "";
		m_exec_kql_cmd_f_eop = 0;
	}

	private void ClearExecCmdStatus() {
		m_exec_kql_cmd_status = -1;
		m_exec_kql_cmd_desc = "";
	}

	private void ClearExtractKeywordResult() {
		m_extracted_keyword = null;
		m_n_extracted_keyword = 0;
	}

	/**
	 * \brief Doc(ja)ruzer 동작 환경 지정
	 * \param[in] addr : Doc(ja)ruzer 서버의 IP 나 도메인 이름
	 * \param[in] port : Doc(ja)ruzer 서버의 포트 번호
	 * \param[in] auth_code : 사용자 인증 키
	 * \return eOK
	 */
	public int SetDocruzer(String addr, int port, String auth_code) {
		// Nothing is checked here; a null addr or port 0 makes every request return eERR at its
		// first guard.
		m_auth_code = auth_code;
		m_addr = addr;
		m_port = port;

		return eOK;
	}

	public int SetCharacterEncoding(String char_enc)
	{
		m_char_enc = char_enc;
		return eOK;
	}

	public String GetCharacterEncoding()
	{
		return m_char_enc;
	}

	/**
	 * \brief send a reload request to the Doc(ja)ruzer server
	 * \param in option_params : reload options, sent as-is (an empty string if null)
	 * \return eOK if the server accepted the request, eERR or eNETWORKERR otherwise (see GetMessage())
	 */
	public int Reload(String option_params) throws IOException {
		// Same guard as every request: without an address and port no socket is opened.
		if (m_addr == null || m_port == 0) {
			m_msg = "Reload: SetDocruzer first";
			return eERR;
		}

		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		BA_writeInteger(bao, 0);		// packet_size (replaced later)
		BA_writeInteger(bao, 0);		// magic_number (replaced later)
		BA_writeInteger(bao, 0);		// session ID (reserved)
		BA_writeInteger(bao, REXT_CTRL);		// extension id (REXT_CTRL)

		// A null option is sent as "\0", which BA_writeString turns into two zero bytes: the NUL
		// character plus the terminator.
		if (option_params == null) {
			BA_writeString(bao, "\0");
		} else {
			BA_writeString(bao, option_params);
		}

		// For option "ab" this gives 16 header bytes plus 'a', 'b' and a terminator, so
		// packet_size is 19.
		byte bytes[] = bao.toByteArray();

		int packet_size = bytes.length;
		// The server can check the frame by XORing the second word back and comparing it with the
		// first.
		int magic_number = packet_size ^ g_xor_key;
		int2bytes(packet_size, bytes, 0);
		int2bytes(magic_number, bytes, 4);
		// Overwrites the reserved zero at offset 8, so the third word actually carries the request
		// code.
		int2bytes(REQUEST_RELOAD, bytes, 8);

		// A fresh socket is opened for each request. It is stored in m_socket so that socketRead
		// and socketWrite can set its timeout and close it on error.
		m_socket = new Socket(m_addr, m_port);

		InputStream inps = m_socket.getInputStream();
		OutputStream outs = m_socket.getOutputStream();
		socketWrite(outs, bytes);

		byte header[] = new byte[8];

		// The 8-byte header is read first, because the size it holds is what sizes the buffer for
		// the rest of the reply.
		if (socketRead(inps, header) != 8) {
			m_socket.close();
			m_msg = "Reload: cannot receive 8-byte size information";
			return eNETWORKERR;
		}

		packet_size = bytes2int(header, 0);

		// A reply whose check word does not XOR back to its size is refused before any body is
		// read.
		if (packet_size != (bytes2int(header, 4) ^ g_xor_key)) {
			m_socket.close();
			m_msg = "Reload: incompatible client version";
			return eNETWORKERR;
		}

		// At least 16 bytes are needed: the 8-byte header plus the status word and the word after
		// it, which the parser skips.
		if (packet_size < 16) {
			m_socket.close();
			m_msg = "Reload: invalid packet size (" + packet_size + ")";
			return eNETWORKERR;
		}

		// The size includes the header already read, so a reply of 20 bytes leaves a 12-byte body.
		byte rbytes[] = new byte[packet_size - 8];

		int readed = socketRead(inps, rbytes);

		// The socket is closed before parsing, because one request gets exactly one reply.
		m_socket.close();

		if (readed != rbytes.length) {
			m_msg = "Reload: cannot receive data (got=" + readed + ", expected=" + rbytes.length + ")";
			return eNETWORKERR;
		}

		int pos = 0;

		// The first body word is the server's status; the second word is skipped by advancing pos
		// to 8.
		int ext_no = bytes2int(rbytes, pos);

		pos += 8;

		if (ext_no != eOK) {
			// On failure, everything after the first two words is error text, decoded with the
			// platform default charset.
			String errmsg = new String(rbytes, 8, rbytes.length - 8);
			m_msg = "Reload: " + errmsg;
			return eNETWORKERR;
		}

		int len = bytes2str(rbytes, pos);

		pos += len + 1;

		return eOK;
	}

	/**
	 * \brief check reachability of Doc(ja)ruzer using tcp
	 * \return status
	 * <ul>
	 *  <li>eOK(>=0): available, reply stored as the last execution output
	 *  <li>eERR, eNETWORKERR(<0): not available (see GetMessage())
	 * </ul>
	 */
	public int Ping() throws IOException {
		if (m_addr == null || m_port == 0) {
			m_msg = "Ping: SetDocruzer first";
			return eERR;
		}

		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		BA_writeInteger(bao, 0);		// packet_size (replaced later)
		BA_writeInteger(bao, 0);		// magic_number (replaced later)
		BA_writeInteger(bao, 0);		// session ID (reserved)
		BA_writeInteger(bao, REXT_CTRL);		// extension id (REXT_CTRL)

		byte bytes[] = bao.toByteArray();

		// With no payload, the ping packet is just the 16-byte header.
		int packet_size = bytes.length;
		int magic_number = packet_size ^ g_xor_key;
		int2bytes(packet_size, bytes, 0);
		int2bytes(magic_number, bytes, 4);
		int2bytes(REQUEST_PING, bytes, 8);

		m_socket = new Socket(m_addr, m_port);

		InputStream inps = m_socket.getInputStream();
		OutputStream outs = m_socket.getOutputStream();
		socketWrite(outs, bytes);

		byte header[] = new byte[8];

		if (socketRead(inps, header) != 8) {
			m_socket.close();
			m_msg = "Ping: cannot receive 8-byte size information";
			return eNETWORKERR;
		}

		packet_size = bytes2int(header, 0);

		if (packet_size != (bytes2int(header, 4) ^ g_xor_key)) {
			m_socket.close();
			m_msg = "Ping: incompatible client version";
			return eNETWORKERR;
		}

		if (packet_size < 16) {
			m_socket.close();
			m_msg = "Ping: invalid packet size (" + packet_size + ")";
			return eNETWORKERR;
		}

		byte rbytes[] = new byte[packet_size - 8];

		int readed = socketRead(inps, rbytes);

		m_socket.close();

		if (readed != rbytes.length) {
			m_msg = "Ping: cannot receive data (got=" + readed + ", expected=" + rbytes.length + ")";
			return eNETWORKERR;
		}

		int pos = 0;

		int ext_no = bytes2int(rbytes, pos);

		pos += 8;

		if (ext_no != eOK) {
			String errmsg = new String(rbytes, 8, rbytes.length - 8);
			m_msg = "Ping: " + errmsg;
			return eNETWORKERR;
		}

		int len = bytes2str(rbytes, pos);

		// The reply text is stored in the execution output buffer, so GetLastExecResult_output
		// returns it. exec_no and f_eop are left as they were.
		m_exec_kql_cmd_out_buf = new String(rbytes, pos, len);

		pos += len + 1;

		return eOK;
	}

	/**
	 * \brief execute KQL statement
	 * \param in command : KQL(Query) statement
	 * \param in timeout : execution timeout
	 * \param in random_sql_id : request identifier
	 * \param in page_no : page number
	 * \param in page_size : page size
	 * \return status
	 *   - eOK(0): Successfully executed
	 *   - eERR, eNETWORKERR(<0): error (see GetMessage())
	 * \see GetLastExecResult_exec_no(), GetLastExecResult_output(), GetLastExecResult_f_eop()
	 */
	public int ExecKqlCommand(String command, String timeout, String random_sql_id, int page_no, int page_size) throws IOException {
		if (m_addr == null || m_port == 0) {
			m_msg = "ExecKqlCommand: SetDocruzer first";
			return eERR;
		}

		// Cleared before sending, so any failure after this point leaves exec_no -1, empty output
		// and f_eop 0.
		ClearExecCmdResult();
		ClearExecCmdStatus();

		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		BA_writeInteger(bao, 0);		// packet_size (replaced later)
		BA_writeInteger(bao, 0);		// magic_number (replaced later)
		BA_writeInteger(bao, 0);		// session ID (reserved)
		BA_writeInteger(bao, REXT_CTRL);		// extension id (rext_norm:0, rext_urgt:1, rext_ctrl:2, rext_noop:3)

		// Paging values follow the header as words 5 and 6. They are sent as given, without range
		// checks.
		BA_writeInteger(bao, page_no);	// page_no
		BA_writeInteger(bao, page_size);	// page_size

		// Command, timeout and id follow as NUL-terminated strings in the platform default
		// charset; each null becomes two zero bytes.
		if (command == null) {
			BA_writeString(bao, "\0");
		} else {
			BA_writeString(bao, command);
		}

		if (timeout == null) {
			BA_writeString(bao, "\0");
		} else {
			BA_writeString(bao, timeout);
		}

		if (random_sql_id == null) {
			BA_writeString(bao, "\0");
		} else {
			BA_writeString(bao, random_sql_id);
		}

		byte bytes[] = bao.toByteArray();

		int packet_size = bytes.length;
		int magic_number = packet_size ^ g_xor_key;
		int2bytes(packet_size, bytes, 0);
		int2bytes(magic_number, bytes, 4);
		int2bytes(REQUEST_EXEC, bytes, 8);

		m_socket = new Socket(m_addr, m_port);

		InputStream inps = m_socket.getInputStream();
		OutputStream outs = m_socket.getOutputStream();
		socketWrite(outs, bytes);

		byte header[] = new byte[8];

		if (socketRead(inps, header) != 8) {
			m_socket.close();
			ClearExecCmdResult();
			ClearExecCmdStatus();
			m_msg = "ExecKqlCommand: cannot receive 8-byte size information";
			return eNETWORKERR;
		}

		packet_size = bytes2int(header, 0);

		if (packet_size != (bytes2int(header, 4) ^ g_xor_key)) {
			m_socket.close();
			ClearExecCmdResult();
			ClearExecCmdStatus();
			m_msg = "ExecKqlCommand: incompatible client version";
			return eNETWORKERR;
		}

		if (packet_size < 16) {
			m_socket.close();
			ClearExecCmdResult();
			ClearExecCmdStatus();
			m_msg = "ExecKqlCommand: invalid packet size (" + packet_size + ")";
			return eNETWORKERR;
		}

		byte rbytes[] = new byte[packet_size - 8];

		int readed = socketRead(inps, rbytes);

		m_socket.close();

		// No extra clear is needed here, because the result fields are still in the cleared state
		// from the start of the call.
		if (readed != rbytes.length) {
			m_msg = "ExecKqlCommand: cannot receive data (got=" + readed + ", expected=" + rbytes.length + ")";
			return eNETWORKERR;
		}

		int pos = 0;

		int ext_no = bytes2int(rbytes, pos);

		pos += 8;

		if (ext_no != eOK) {
			String errmsg = new String(rbytes, 8, rbytes.length - 8);
			m_msg = "ExecKqlCommand: " + errmsg;
			return eNETWORKERR;
		}

		// A successful reply holds the execution number, then the end-of-page flag, then the
		// NUL-terminated output text.
		m_exec_kql_cmd_exec_no = bytes2int(rbytes, pos);
		pos += 4;

		m_exec_kql_cmd_f_eop = bytes2int(rbytes, pos);
		pos += 4;

		int len = bytes2str(rbytes, pos);

		// Decoded with the platform default charset, not m_char_enc.
		m_exec_kql_cmd_out_buf = new String(rbytes, pos, len);

		pos += len + 1;

		return eOK;
	}

	/**
	 * \return exec_no from last execution request
	 */
	public int GetLastExecResult_exec_no()
	{
		return m_exec_kql_cmd_exec_no;
	}

	/**
	 * \return kql message from last execution request
	 */
	public String GetLastExecResult_output()
	{
		return m_exec_kql_cmd_out_buf;
	}

	/**
	 * \return f_eop from last execution request
	 */
	public int GetLastExecResult_f_eop()
	{
		return m_exec_kql_cmd_f_eop;
	}

	/**
	 * \return execution status
	 */
	public int GetLastExecStatus_status(int exec_no) throws IOException {
		// Every call makes its own network round trip, so reading both status and desc sends two
		// requests. Any failure is reported here as eERR.
		if (GetLastExecStatus(exec_no) < 0) {
			return eERR;
		}

		return m_exec_kql_cmd_status;
	}

	public String GetLastExecStatus_desc(int exec_no) throws IOException {
		// A failed status query gives null instead of a description; the reason is in
		// GetMessage().
		if (GetLastExecStatus(exec_no) < 0) {
			return null;
		}

		return m_exec_kql_cmd_desc;
	}

	private int GetLastExecStatus(int exec_no) throws IOException {
		if (m_addr == null || m_port == 0) {
			m_msg = "GetLastExecStatus: SetDocruzer first";
			return eERR;
		}

		// Only the status fields are cleared; the results of the last ExecKqlCommand survive apart
		// from exec_no, which is overwritten on success.
		ClearExecCmdStatus();

		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		BA_writeInteger(bao, 0);		// packet_size (replaced later)
		BA_writeInteger(bao, 0);		// magic_number (replaced later)
		BA_writeInteger(bao, 0);		// session ID (reserved)
		BA_writeInteger(bao, REXT_CTRL);		// extension id (REXT_CTRL)

		// The execution number to query is sent as a fifth word, so the packet is 20 bytes.
		BA_writeInteger(bao, exec_no);

		byte bytes[] = bao.toByteArray();

		int packet_size = bytes.length;
		int magic_number = packet_size ^ g_xor_key;
		int2bytes(packet_size, bytes, 0);
		int2bytes(magic_number, bytes, 4);
		int2bytes(REQUEST_LAST_EXEC_STATUS, bytes, 8);

		m_socket = new Socket(m_addr, m_port);

		InputStream inps = m_socket.getInputStream();
		OutputStream outs = m_socket.getOutputStream();
		socketWrite(outs, bytes);

		byte header[] = new byte[8];

		if (socketRead(inps, header) != 8) {
			m_socket.close();
			ClearExecCmdStatus();
			m_msg = "GetLastExecCmdStatus: cannot receive 8-byte size information";
			return eNETWORKERR;
		}

		packet_size = bytes2int(header, 0);

		if (packet_size != (bytes2int(header, 4) ^ g_xor_key)) {
			m_socket.close();
			ClearExecCmdStatus();
			m_msg = "GetLastExecCmdStatus: incompatible client version";
			return eNETWORKERR;
		}

		if (packet_size < 16) {
			m_socket.close();
			ClearExecCmdStatus();
			m_msg = "GetLastExecCmdStatus: invalid packet size (" + packet_size + ")";
			return eNETWORKERR;
		}

		byte rbytes[] = new byte[packet_size - 8];

		int readed = socketRead(inps, rbytes);

		m_socket.close();

		if (readed != rbytes.length) {
			m_msg = "GetLastExecCmdStatus: cannot receive data (got=" + readed + ", expected=" + rbytes.length + ")";
			return eNETWORKERR;
		}

		int pos = 0;

		int ext_no = bytes2int(rbytes, pos);

		pos += 8;

		if (ext_no != eOK) {
			String errmsg = new String(rbytes, 8, rbytes.length - 8);
			m_msg = "GetLastExecCmdStatus: " + errmsg;
			return eNETWORKERR;
		}

		// The reply carries a status word followed by a NUL-terminated description.
		m_exec_kql_cmd_status = bytes2int(rbytes, pos);
		pos += 4;

		int len = bytes2str(rbytes, pos);

		m_exec_kql_cmd_desc = new String(rbytes, pos, len);

		// Status 0 and 1 replace whatever text the server sent with the fixed words "OK" and
		// "Running".
		if ( m_exec_kql_cmd_status == 0)
			m_exec_kql_cmd_desc = "OK";
		else if ( m_exec_kql_cmd_status == 1 )
			m_exec_kql_cmd_desc = "Running";
		else if ( m_exec_kql_cmd_desc.length() == 0)
			m_exec_kql_cmd_desc = "Error:" + m_exec_kql_cmd_desc;

		pos += len + 1;

		// Records the queried number, so GetLastExecResult_exec_no now reports it even if it came
		// from another execution.
		m_exec_kql_cmd_exec_no = exec_no;

		return eOK;
	}


	/**
	 * \brief extract keywords from a document
	 * \param in document : target document, encoded with the current character encoding
	 * \param in unique_sort : 1 to sort the keywords and remove duplicates
	 * \param in stem2nd : stem2nd option
	 * \param in word_order : word_order option
	 * \return Status
	 * <ul>
	 *	    <li>eOK : Successfully executed, see ExtractKeyword_count() and ExtractKeyword_list()
	 *	    <li>eERR, eNETWORKERR : Error occurred,
	 *		<li>Further information will be provided in GetMessage()
	 * </ul>
	 */
	public int ExtractKeyword(String document, int unique_sort, int stem2nd, int word_order) throws IOException {
		if (m_addr == null || m_port == 0) {
			m_msg = "ExtractKeyword: SetDocruzer first";
			return eERR;
		}

		// Any previous keyword list is dropped at once, so a failure leaves count 0 and a null
		// list.
		ClearExtractKeywordResult();

		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		BA_writeInteger(bao, 0);		// packet_size (replaced later)
		BA_writeInteger(bao, 0);		// magic_number (replaced later)
		BA_writeInteger(bao, 0);		// session ID (reserved)
		// Unlike the other requests, keyword extraction is sent with the urgent extension id.
		BA_writeInteger(bao, REXT_URGT);		// extension id (rext_norm:0, rext_urgt:1, rext_ctrl:2, rext_noop:3)

		BA_writeInteger(bao, stem2nd);		// stem2nd
		BA_writeInteger(bao, word_order);	// word_order

		// Sends the String's char count, taken before null is replaced, so a null document is sent
		// as 0 followed by two zero bytes.
		BA_writeInteger(bao, document==null?0:document.length());

		if (document == null) {
			document = "\0";
		}

		// Encoded with m_char_enc. An unknown charset name surfaces as an
		// UnsupportedEncodingException, which is an IOException.
		BA_writeString(bao, document, m_char_enc);

		byte bytes[] = bao.toByteArray();

		int packet_size = bytes.length;
		int magic_number = packet_size ^ g_xor_key;
		int2bytes(packet_size, bytes, 0);
		int2bytes(magic_number, bytes, 4);
		int2bytes(REQUEST_EXTRACT_KEYWORD, bytes, 8);

		m_socket = new Socket(m_addr, m_port);

		InputStream inps = m_socket.getInputStream();
		OutputStream outs = m_socket.getOutputStream();

		socketWrite(outs, bytes);

		byte header[] = new byte[8];

		if (socketRead(inps, header) != 8) {
			m_socket.close();
			ClearExtractKeywordResult();
			m_msg = "ExtractKeyword: cannot receive 8-byte size information";
			return eNETWORKERR;
		}

		packet_size = bytes2int(header, 0);

		if (packet_size != (bytes2int(header, 4) ^ g_xor_key)) {
			m_socket.close();
			ClearExtractKeywordResult();
			m_msg = "ExtractKeyword: incompatible client version";
			return eNETWORKERR;
		}

		if (packet_size < 16) {
			m_socket.close();
			ClearExtractKeywordResult();
			m_msg = "ExtractKeyword: invalid packet size (" + packet_size + ")";
			return eNETWORKERR;
		}

		byte rbytes[] = new byte[packet_size - 8];

		int readed = socketRead(inps, rbytes);

		m_socket.close();

		if (readed != rbytes.length) {
			ClearExtractKeywordResult();
			m_msg = "ExtractKeyword: cannot receive data (got=" + readed + ", expected=" + rbytes.length + ")";
			return eNETWORKERR;
		}

		// Cleared again after a complete read, before the reply is parsed.
		ClearExtractKeywordResult();

		int pos = 0;

		int ext_no = bytes2int(rbytes, pos);

		pos += 8;

		if (ext_no != eOK) {
			String errmsg = new String(rbytes, 8, rbytes.length - 8);
			m_msg = "ExtractKeyword: " + errmsg;
			return eNETWORKERR;
		}

		int len = bytes2str(rbytes, pos);

		// Decoded with m_char_enc, matching how the document was encoded.
		String result = new String(rbytes, pos, len, m_char_enc);

		pos += len + 1;

		// Adds a trailing space so that every keyword ends with one; the space count then equals
		// the keyword count.
		if (result.length() > 0 && result.charAt(result.length()-1) != ' ')
			result += " ";

		m_n_extracted_keyword = 0;

		// For "foo bar " this counts 2 spaces. Adjacent spaces count separately, so "a  b " gives
		// 3 entries, one of them empty.
		for(int i = 0 ; i < result.length() ; i ++)
		{
			if(result.charAt(i) == ' ')
				m_n_extracted_keyword ++;
		}

		// An empty result leaves the list null and the count 0.
		if ( m_n_extracted_keyword > 0 )
		{
			m_extracted_keyword = new String[m_n_extracted_keyword];
			m_n_extracted_keyword = 0;

			int s = 0, e = 0;
			for(e = 0 ; e < result.length() ; e ++)
			{
				if(result.charAt(e) == ' ')
				{
					// Each keyword is the text between the previous space and this one, without
					// the space itself; "foo bar " yields "foo" and "bar".
					m_extracted_keyword[m_n_extracted_keyword++] = result.substring(s, e);
					s = e + 1;
				}
			}
		}

		// Sorting and de-duplication happen only when unique_sort is exactly 1; the list is
		// otherwise kept in server order.
		if(unique_sort == 1)
		{
			UniqueQuickSort();
		}

		return eOK;
	}

	public int ExtractKeyword_count()
	{
		// After de-duplication this can be smaller than the list's length, so it, not the array
		// length, marks how many entries are valid.
		return m_n_extracted_keyword;
	}

	public String[] ExtractKeyword_list()
	{
		// The array itself is returned. Entries at or past ExtractKeyword_count() are leftovers of
		// de-duplication.
		return m_extracted_keyword;
	}

	/*
	 * 정렬과 중복 제거를 수행하는 함수
	 *
	 *	1. sort
	 *		(1) quick first pass, i.e., rough sort
	 *		(2) insertion sort on small ranges
	 *	2. remove equal
	 */
	private int UniqueQuickSort()
	{
		int i, j;
		String t;
		int left, right;
		// An explicit stack of pending ranges: each push takes two slots, with left below right,
		// and slot 0 stays unused because sp is raised before writing.
		int stack[] = new int[_N_STACK_DEPTH];
		int sp;
		int p;
		String s = "";
		String k = "";

		left = 0;
		// With 0 keywords right is -1, which falls straight into the small-range branch, where
		// both loops do nothing.
		right = m_n_extracted_keyword - 1;

		sp = 0;

		for(;;)
		{
			// Ranges of at most 12 elements are finished by insertion sort instead of further
			// partitioning.
			if((right - left) < _SMALL_RANGE)
			{
				for(i = left + 1 ; i <= right ; i++)
				{
					k = m_extracted_keyword[i];
					// Larger entries shift one place right until the slot for k is found; stopping
					// on <= keeps equal strings in their order.
					for(j = i - 1 ; j >= left ; j--)
					{
						if(m_extracted_keyword[j].compareTo(k)<=0)
							break;
						m_extracted_keyword[j+1] = m_extracted_keyword[j];
					}
					m_extracted_keyword[j+1] = k;
				}

				// An empty stack means every range is sorted, so equal strings now sit next to
				// each other.
				if(sp == 0)
				{
					/*
					 * remove equal neighbours
					 */
					int c1 = 1;
					int c2 = 0;

					// On a match the tail shifts left over c1 and the count drops, without
					// advancing, so longer runs collapse. ["a","a","a","b"] becomes ["a","b"] with
					// count 2.
					while((c2 != m_n_extracted_keyword) && (c1 != m_n_extracted_keyword))
					{
						if ( m_extracted_keyword[c2].compareTo(m_extracted_keyword[c1])!=0 )
						{
							c1++;
							c2++;
							continue;
						}
						for(i = c1 + 1; i < m_n_extracted_keyword; i++)
							m_extracted_keyword[i - 1] = m_extracted_keyword[i];
						m_n_extracted_keyword--;
					}

					return eOK;
				}
				// pop the next range
				right = stack[sp--];
				left = stack[sp--];
				continue;
			}

			// The middle element is moved to left+1 and becomes the median-of-three candidate.
			p = (left + right) >> 1;

			s = m_extracted_keyword[p];
			m_extracted_keyword[p] = m_extracted_keyword[left + 1];
			m_extracted_keyword[left + 1] = s;

			// After these three swaps, entries at left, left+1 and right are in order. The ends
			// then act as sentinels that stop the scans below without bounds checks.
			if(m_extracted_keyword[left].compareTo(m_extracted_keyword[right])>0)
			{
				s = m_extracted_keyword[left];
				m_extracted_keyword[left] = m_extracted_keyword[right];
				m_extracted_keyword[right] = s;
			}
			if(m_extracted_keyword[left + 1].compareTo(m_extracted_keyword[right])>0)
			{
				s = m_extracted_keyword[left + 1];
				m_extracted_keyword[left + 1] = m_extracted_keyword[right];
				m_extracted_keyword[right] = s;
			}
			if(m_extracted_keyword[left].compareTo(m_extracted_keyword[left + 1])>0)
			{
				s = m_extracted_keyword[left];
				m_extracted_keyword[left] = m_extracted_keyword[left + 1];
				m_extracted_keyword[left + 1] = s;
			}

			// The scans pre-increment and pre-decrement, so they start at left+2 and right-1 with
			// s as the pivot.
			i = left + 1; j = right;
			s = m_extracted_keyword[left + 1];

			for(;;)
			{
				do ++i; while(m_extracted_keyword[i].compareTo(s)<0);
				do --j; while(m_extracted_keyword[j].compareTo(s)>0);
				if(j < i) break;
				t = m_extracted_keyword[i];
				m_extracted_keyword[i] = m_extracted_keyword[j];
				m_extracted_keyword[j] = t;
			}

			// The pivot goes into j, leaving entries from left to j-1 no larger and from i to
			// right no smaller.
			m_extracted_keyword[left + 1] = m_extracted_keyword[j];
			m_extracted_keyword[j] = s;

			// Keeping the larger part on the stack and looping on the smaller one keeps the stack
			// depth small.
			sp += 2;

			// push the larger part, continue with the smaller one
			if(right - i + 1 >= j - left)
			{
				stack[sp] = right;
				stack[sp - 1] = i;
				right = j - 1;
			} else
			{
				stack[sp] = j - 1;
				stack[sp - 1] = left;
				left = i;
			}
		}
	}

	private int socketRead(InputStream inps, byte bytes[]) throws IOException {
		// Returns the number of bytes read. This is below the buffer length on timeout or end of
		// stream, which callers treat as a network error.
		int total = 0;

		int remain = bytes.length;

		// IOPoll receives the start time and the timeout converted to milliseconds.
		IOPoll poll = new IOPoll(System.currentTimeMillis(), m_timeout * 1000);

		// With this setting a read that waits 100 ms without data throws SocketTimeoutException
		// instead of blocking.
		m_socket.setSoTimeout(_POLL_MSEC);		// wake up now and then to check the timeout

		while(remain > 0) {
			int readed;

			try {
				readed = inps.read(bytes, total, remain);
			} catch (SocketTimeoutException e) {
				// A short read timeout only ends the loop when IOPoll reports that the overall
				// time is used up; otherwise reading resumes.
				if (poll.TimedOut()) break;
				continue;
			} catch (IOException e) {
				// Any other I/O error closes the socket and propagates, so request methods throw
				// instead of returning eNETWORKERR.
				m_socket.close();
				throw e;
			}

			// -1 means the server closed the stream; whatever was read so far is returned.
			if (readed < 0) break;

			total += readed;

			remain -= readed;
		}

		return total;
	}

	private void socketWrite(OutputStream outs, byte bytes[]) throws IOException {
		try {
			// As in socketRead, a failed write closes the socket before rethrowing.
			outs.write(bytes);
		} catch (IOException e) {
			m_socket.close();
			throw e;
		}
	}

	static private int alignWordSize(int value) {
		// Padding up to the next multiple of 8: 13 aligns to 16, giving 3.
		return ALIGNED_SIZE(value) - value;
	}

	static private int ALIGNED_SIZE(int value) {
		// Rounds up to a multiple of 8: 13 gives ((12 & ~7) + 8) = 16, 16 stays 16, and 0 gives
		// (-8 + 8) = 0.
		return ((value - 1)&0xfffffff8) + 8;
	}

	static private void BA_writeInteger(ByteArrayOutputStream bao, int value) throws IOException {
		// Four bytes, most significant first.
		byte bytes[] = new byte[4];
		int2bytes(value, bytes, 0);
		bao.write(bytes, 0, 4);
	}

	static private void BA_writeString(ByteArrayOutputStream bao, String value) throws IOException {
		// Uses the platform default charset; the zero byte after it terminates the string for
		// bytes2str-style readers.
		byte bytes[] = value.getBytes();
		bao.write(bytes, 0, bytes.length);
		bao.write(0);
	}

	static private void BA_writeString(ByteArrayOutputStream bao, String value, String charset) throws IOException {
		byte bytes[] = value.getBytes(charset);
		bao.write(bytes, 0, bytes.length);
		bao.write(0);
	}

	static private void BA_writeNull(ByteArrayOutputStream bao) throws IOException {
		bao.write(0);
	}

	static private void int2bytes(int i, byte bytes[], int offset)
	{
		// The masks clear the lower bits, so each division is exact even for negative values:
		// 0x80000000 gives -128, which is stored as byte 0x80.
		bytes[offset + 0] = (byte)((i & 0xFF000000) / (1 << 24));
		bytes[offset + 1] = (byte)((i & 0x00FF0000) / (1 << 16));
		bytes[offset + 2] = (byte)((i & 0x0000FF00) / (1 <<  8));
		bytes[offset + 3] = (byte)((i & 0x000000FF));
	}

	static private int bytes2int(byte bytes[], int offset)
	{
		// The & 0xFF makes each byte unsigned, and multiplying the top byte by 2^24 wraps, so
		// 0x80,0,0,0 comes back as Integer.MIN_VALUE.
		return (bytes[offset + 0]&0xFF) * (1 << 24)
			+ (bytes[offset + 1]&0xFF) * (1 << 16)
			+ (bytes[offset + 2]&0xFF) * (1 <<  8)
			+ (bytes[offset + 3]&0xFF);
	}

	static private int bytes2str(byte bytes[], int offset)
	{
		// An offset at or past the end gives length 0.
		if(bytes.length <= offset) return 0;

		int i;

		// Without a zero byte, the string runs to the end of the buffer. The returned length
		// excludes the terminator, which is why callers advance by len + 1.
		for ( i = offset ; i < bytes.length ; i ++ )
		{
			if( bytes[i] == 0)
				break;
		}

		return i - offset;
	}

	/***************************************************

		Comm Handles

	***************************************************/

	private Socket m_socket = null;

	/****************************************************

		Metadata Handles

	****************************************************/
	private int m_timeout = 300;						// timeout 설정값
	/**
	 * Set on every failure. No shown path clears it on success, so it may hold text from an
	 * earlier failed call.
	 */
	private String m_msg = "";
	private int m_searchTime = 0;					// 검색 수행시간
	private int m_n_total = 0;						// 총 레코드 수
	private int m_n_row = 0;						// 이번 page 레코드 수
	private int m_n_col = 0;						// 컬럼의 수
	private int[] m_record_no = null;				// 레코드 식별 번호
	private int[] m_score = null;					// 검색 결과 score
	private String[][] m_field_data = null;			// 필드별 데이터
	private int[][] m_field_size = null;			// 필드별 크기

	/****************************************************

		(1) KQL cmd handles

	****************************************************/
	private int m_exec_kql_cmd_exec_no = -1;
	/**
	 * Holds output from ExecKqlCommand and also the reply text of Ping.
	 */
	private String m_exec_kql_cmd_out_buf = "";

	/**
	 * End-of-page flag from the last ExecKqlCommand reply, 0 when cleared.
	 */
	private int m_exec_kql_cmd_f_eop = 0;

	/**
	 * -1 until a status query succeeds.
	 */
	private int m_exec_kql_cmd_status = -1;
	private String m_exec_kql_cmd_desc = "";

	/**
	 * Filled by ExtractKeyword and reordered in place by UniqueQuickSort; its length can exceed
	 * m_n_extracted_keyword.
	 */
	private String[] m_extracted_keyword = null;
	private int m_n_extracted_keyword = 0;

	/******************************************
	 *
	 *  Doc(ja)ruzer 동작 환경/특성 변수명
	 *
	 ******************************************/
	private String m_auth_code = null;
	private String m_addr = null;
	private int m_port = 0;
	private String m_char_enc = null;

	/**
	 * XORed with the packet size to form the second header word, both in requests and in the
	 * replies checked against it.
	 */
	private static final int g_xor_key = 0xA9CD1981;							// packet magic number

	private static final int REQUEST_PING = 2;								// ping pong
	private static final int REQUEST_EXEC = 7;								// execute kql query
	private static final int REQUEST_EXTRACT_KEYWORD = 17;					// extract keyword from a input string
	private static final int REQUEST_LAST_EXEC_STATUS = 18;					// get last execution status
	private static final int REQUEST_RELOAD = 22;							// reloading

	private static final int REXT_NORM = 0;								// normal request
	private static final int REXT_URGT = 1;								// urgent request
	private static final int REXT_CTRL = 2;								// control request
	private static final int REXT_NOOP = 3;								// non operating request

	//	Statuses
	private static final int eOK = 0;
	private static final int eERR = -1;
	private static final int eTIMEOUT = -2;
	private static final int eONUPDATE = -3;
	private static final int eSERVICESTOP = -4;
	private static final int eNETWORKERR = -5;

	/**
	 * Each pending range uses two slots.
	 */
	private static final int _N_STACK_DEPTH = 60;						// sort 함수에 사용되는 stack depth
	/**
	 * Compared as right - left < 12, so ranges of up to 12 elements go to insertion sort.
	 */
	private static final int _SMALL_RANGE = 12;							// 첫 패스에서 소규모 sort 수행 임계 문턱값
	/**
	 * Milliseconds, used as the socket read timeout between checks of the overall timeout.
	 */
	private static final int _POLL_MSEC = 100;							// socketRead 가 timeout 을 확인하는 주기
}
