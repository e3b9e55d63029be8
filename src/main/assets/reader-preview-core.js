/* 班级系统公共阅读交互：应用自带的离线阅读器。
 * It takes book_url from the page, finds the package document through META-INF/container.xml,
 * shows the spine's chapters one at a time and keeps the place through the YuwenApp bridge. */
(function () {
    var Address = window.URL;
    var app = window.YuwenApp;
    var found = /book_url:\s*["']([^"']+)["']/.exec(document.documentElement.innerHTML);
    if (!found) return;
    var root = new Address(found[1], location.href);
    var chapters = [];
    var index = 0;
    var bar = document.createElement("div");
    var title = document.createElement("span");
    var frame = document.createElement("iframe");
    bar.id = "reader-bar";
    frame.id = "reader-frame";

    function button(text, step) {
        var element = document.createElement("button");
        element.textContent = text;
        element.onclick = function () { show(index + step); };
        return element;
    }

    function xml(address) {
        return fetch(address).then(function (response) {
            if (!response.ok) throw new Error(response.status + " " + address);
            return response.text();
        }).then(function (text) {
            return new DOMParser().parseFromString(text, "application/xml");
        });
    }

    function show(next) {
        if (next < 0 || next >= chapters.length) return;
        index = next;
        frame.src = chapters[index].href;
        title.textContent = (index + 1) + " / " + chapters.length;
        // The chapter's spine step: the spine is the package's third child, itemrefs are even steps.
        if (app) app.saveReadingPosition(JSON.stringify({
            cfi: "epubcfi(/6/" + (index + 1) * 2 + "[" + chapters[index].id + "]!)",
            chapter: chapters[index].id,
            progressPercent: (index + 1) * 100 / chapters.length
        }));
    }

    bar.appendChild(button("上一章", -1));
    bar.appendChild(title);
    bar.appendChild(button("下一章", 1));
    xml(new Address("META-INF/container.xml", root)).then(function (container) {
        var rootfile = container.getElementsByTagNameNS("*", "rootfile")[0];
        var opf = new Address(rootfile.getAttribute("full-path"), root);
        return xml(opf).then(function (book) {
            var items = {};
            Array.prototype.forEach.call(book.getElementsByTagNameNS("*", "item"), function (item) {
                items[item.getAttribute("id")] = new Address(item.getAttribute("href"), opf).href;
            });
            Array.prototype.forEach.call(book.getElementsByTagNameNS("*", "itemref"), function (ref) {
                var id = ref.getAttribute("idref");
                if (items[id]) chapters.push({ id: id, href: items[id] });
            });
        });
    }).then(function () {
        document.body.appendChild(bar);
        document.body.appendChild(frame);
        var saved = JSON.parse(app ? app.readingPosition() : "{}");
        var step = /^epubcfi\(\/6\/(\d+)/.exec(saved.cfi || "");
        show(step ? step[1] / 2 - 1 : 0);
    }).catch(function (error) {
        document.body.appendChild(document.createTextNode("无法打开这本书：" + error.message));
    });
})();
