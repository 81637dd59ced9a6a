// Stand-in for the agent framework's HTTP response type; the agent code only passes it on.
package com.calvodex.eum.url.httpclient;

public class Response {
}
