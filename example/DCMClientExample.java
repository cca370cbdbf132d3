/*
 * Runs each client call once against the server named by HOST and PORT: a ping, a KQL statement, a
 * status lookup for that statement's exec_no, keyword extraction from the document text, and a
 * reload. Every int result goes through check, which prints the client's message and exits with
 * status 1 on anything but 0, so each later step runs only after the earlier ones succeeded.
 */
import com.alsarel.docruzer.DCMClient;

/*
 * DCMClient 사용 예
 * usage: java -cp target/classes example/DCMClientExample.java HOST PORT "KQL statement" "document text"
 */
public class DCMClientExample
{
	public static void main(String[] args) throws Exception {
		DCMClient client = new DCMClient();

		client.SetDocruzer(args[0], Integer.parseInt(args[1]), "");

		check(client, client.Ping());
		System.out.println("Ping: " + client.GetLastExecResult_output());

		check(client, client.ExecKqlCommand(args[2], "", "", 1, 10));
		// The status calls below are keyed by this exec_no.
		int exec_no = client.GetLastExecResult_exec_no();
		System.out.println("exec_no: " + exec_no);
		System.out.println("f_eop: " + client.GetLastExecResult_f_eop());
		System.out.println("output: " + client.GetLastExecResult_output());

		check(client, client.GetLastExecStatus_status(exec_no));
		// Printed as a fixed 0 because check has already exited on any other status.
		System.out.println("status: 0");
		System.out.println("desc: " + client.GetLastExecStatus_desc(exec_no));

		check(client, client.ExtractKeyword(args[3], 1, 0, 0));
		System.out.println("keywords: " + client.ExtractKeyword_count());
		for (int i = 0 ; i < client.ExtractKeyword_count() ; i ++)
			System.out.println("  " + client.ExtractKeyword_list()[i]);

		check(client, client.Reload(""));
		System.out.println("Reload: OK");
	}

	private static void check(DCMClient client, int status) {
		if (status != 0) {
			System.out.println("error (" + status + "): " + client.GetMessage());
			System.exit(1);
		}
	}
}
