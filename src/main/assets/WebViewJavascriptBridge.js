// Page side of the JsBridge stand-in (stubs/java/com/github/lzyzsd/jsbridge/BridgeNoX5WebView.java,
// which injects this file when a page has loaded): window.WebViewJavascriptBridge with init, send,
// registerHandler and callHandler, over the Java object window.WebViewJavascriptBridgeNative.
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var nativeSide = window.WebViewJavascriptBridgeNative;
    var messageHandlers = {};
    var responseCallbacks = {};
    var defaultHandler = null;
    var waiting = [];
    var uniqueId = 1;

    function text(data) {
        return data === undefined || data === null ? null : typeof data === 'string' ? data : JSON.stringify(data);
    }

    function send(handlerName, data, responseCallback) {
        var callbackId = '';
        if (responseCallback) {
            callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            responseCallbacks[callbackId] = responseCallback;
        }
        nativeSide.send(handlerName || '', text(data), callbackId);
    }

    function dispatch(message) {
        if (message.responseId) {
            var callback = responseCallbacks[message.responseId];
            delete responseCallbacks[message.responseId];
            if (callback) {
                callback(message.responseData);
            }
            return;
        }
        var respond = function (responseData) {
            if (message.callbackId) {
                nativeSide.response(message.callbackId, text(responseData));
            }
        };
        var handler = messageHandlers[message.handlerName] || defaultHandler;
        if (handler) {
            handler(message.data, respond);
        }
    }

    var bridge = {
        // the page's handler of calls that name none it registered; queued calls go to it now
        init: function (messageHandler) {
            defaultHandler = messageHandler;
            var queued = waiting;
            waiting = [];
            for (var i = 0; i < queued.length; i++) {
                dispatch(queued[i]);
            }
        },
        send: function (data, responseCallback) {
            send('', data, responseCallback);
        },
        registerHandler: function (handlerName, handler) {
            messageHandlers[handlerName] = handler;
        },
        callHandler: function (handlerName, data, responseCallback) {
            send(handlerName, data, responseCallback);
        },
        _handleMessageFromNative: function (messageJSON) {
            var message = JSON.parse(messageJSON);
            if (!message.responseId && !messageHandlers[message.handlerName] && !defaultHandler) {
                waiting.push(message);
            } else {
                dispatch(message);
            }
        }
    };
    window.WebViewJavascriptBridge = bridge;

    var readyEvent = document.createEvent('Events');
    readyEvent.initEvent('WebViewJavascriptBridgeReady');
    readyEvent.bridge = bridge;
    document.dispatchEvent(readyEvent);
})();
